// Stand-in written for this project for the outside kankan wheel library.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies a WheelView with one view per item. Without an item layout each item is a plain
 * TextView styled by configureTextView; with one, the layout is inflated and the text (if any) is
 * put in its root when that is a TextView.
 */
public abstract class AbstractWheelTextAdapter {
	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;

	private int textSize;

	protected AbstractWheelTextAdapter(Context context) {
		this(context, NO_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
				context.getResources().getDisplayMetrics());
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/** Text size applied by configureTextView, in pixels as Resources.getDimension gives them. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			if (itemResourceId == NO_RESOURCE) {
				TextView text = new TextView(context);
				int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
				text.setPadding(0, pad, 0, pad);
				// TextView reads its layout params when new text changes its size after a measure
				text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				view = text;
			} else {
				view = inflater.inflate(itemResourceId, parent, false);
			}
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence s = getItemText(index);
			text.setText(s == null ? "" : s);
			if (itemResourceId == NO_RESOURCE) {
				configureTextView(text);
			}
		}
		return view;
	}

	/** Styles the default item TextView; item layouts keep their own styling. */
	protected void configureTextView(TextView view) {
		view.setTextColor(0xFF202020);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// one line without horizontal scrolling: the item is drawn without a window, so a
		// scrolling line would never be brought back from its far-away centre
		view.setLines(1);
	}
}
