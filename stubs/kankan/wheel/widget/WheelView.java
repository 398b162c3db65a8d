// Stand-in written for this project for the outside kankan wheel library.
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Vertical wheel picker. It draws the adapter's item views for the visible rows with the current
 * item centred on a highlight strip; the rows split the wheel's height evenly (visibleItems rows, or
 * without a count as many as fit at the tallest item view's height, up to five), or with a
 * wrap_content height each row is as tall as the tallest item view. It scrolls by drag and fling
 * and always settles on a whole item. Item views are drawn, not added as children.
 */
public class WheelView extends ViewGroup {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	private AbstractWheelTextAdapter adapter;
	/** 0 until setVisibleItems is called. */
	private int visibleItems;
	private int currentItem;
	/** Pixels the rows are shifted down from rest: item currentItem + i is centred at the middle
	 * of the wheel plus i * itemHeight + offset. */
	int offset;
	private int naturalItemHeight;
	private boolean scrolling;

	private final WheelScroller scroller;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<View> recycled = new ArrayList<View>();
	private final List<View> drawn = new ArrayList<View>();
	private final Paint stripPaint = new Paint();
	private final Paint linePaint = new Paint();

	/** Layouts inflate the wheel, which calls this constructor. */
	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		scroller = new WheelScroller(this);
		stripPaint.setColor(0x22000000);
		linePaint.setColor(0x66000000);
		linePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		if (viewAdapter != adapter) {
			adapter = viewAdapter;
			recycled.clear();
			requestLayout();
		}
		int count = itemsCount();
		if (count > 0 && currentItem >= count) {
			offset = 0;
			setCurrent(count - 1);
		}
		invalidate();
	}

	public AbstractWheelTextAdapter getViewAdapter() {
		return adapter;
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Makes index (kept within the adapter's range) the current item at once, so getCurrentItem
	 * and the changed listeners see it immediately; when animated, the rows then roll from where
	 * they were to the new item. Linked wheels are not moved.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = itemsCount();
		index = count > 0 ? Math.max(0, Math.min(index, count - 1)) : Math.max(0, index);
		scroller.stop();
		boolean animate = animated && count > 0 && getHeight() > 0 && index != currentItem;
		offset = animate ? offset + (index - currentItem) * itemHeight() : 0;
		setCurrent(index);
		invalidate();
		scroller.interrupted();
		if (animate) {
			scroller.animateOffset();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	/** The object that moves this wheel; pass it to another wheel's addOtherScroller. */
	public WheelScroller getScroller() {
		return scroller;
	}

	/** Touch scrolls started on this wheel also move the wheel that owns the given scroller. */
	public void addOtherScroller(WheelScroller other) {
		scroller.addOther(other);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scroller.onTouchEvent(event);
	}

	int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	int itemHeight() {
		int content = getHeight() - getPaddingTop() - getPaddingBottom();
		if (content > 0) {
			int rows = visibleItems;
			if (rows == 0) {
				// no count set: the odd number of rows nearest to what fits at natural height
				float fit = content / (float) Math.max(1, naturalItemHeight);
				rows = Math.max(1, Math.min(DEFAULT_VISIBLE_ITEMS, 2 * Math.round((fit - 1) / 2) + 1));
			}
			return Math.max(1, content / rows);
		}
		if (naturalItemHeight > 0) {
			return naturalItemHeight;
		}
		return (int) (40 * getResources().getDisplayMetrics().density);
	}

	private int centerY() {
		return (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
	}

	/**
	 * Scrolls the rows down by delta pixels (up when negative), making the row nearest the centre
	 * the current item and stopping at the first and last items. Returns the distance moved.
	 */
	int scrollBy(int delta) {
		int count = itemsCount();
		if (count == 0) {
			return 0;
		}
		int h = itemHeight();
		int before = currentItem * h - offset;
		int pos = Math.max(0, Math.min(before - delta, (count - 1) * h));
		int item = (pos + h / 2) / h;
		offset = item * h - pos;
		setCurrent(item);
		invalidate();
		return before - pos;
	}

	/** Moves the rows without changing the current item (setCurrentItem animation). */
	void shiftOffset(int delta) {
		offset += delta;
		invalidate();
	}

	/** Drops any part-item shift, leaving the current item centred. */
	void settle() {
		scrollBy(0);
		offset = 0;
		invalidate();
	}

	/** Adapter index of the row drawn at y, or -1 if there is none. */
	int itemAt(float y) {
		int count = itemsCount();
		if (count == 0) {
			return -1;
		}
		int index = currentItem + Math.round((y - centerY() - offset) / itemHeight());
		return index >= 0 && index < count ? index : -1;
	}

	private void setCurrent(int item) {
		if (item == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = item;
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, item);
		}
	}

	void beginScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingStarted(this);
			}
		}
	}

	void endScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				listener.onScrollingFinished(this);
			}
		}
	}

	void notifyClicked(int index) {
		for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
			listener.onItemClicked(this, index);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		int count = Math.min(itemsCount(), 100);
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		View view = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
		for (int i = 0; i < count; i++) {
			View v = adapter.getItem(i, view, this);
			if (v == null) {
				continue;
			}
			view = v;
			view.measure(unspecified, unspecified);
			width = Math.max(width, view.getMeasuredWidth());
			height = Math.max(height, view.getMeasuredHeight());
		}
		if (view != null) {
			recycled.add(view);
		}
		naturalItemHeight = height;
		width += getPaddingLeft() + getPaddingRight();
		height = Math.max(height, 1) * (visibleItems > 0 ? visibleItems : DEFAULT_VISIBLE_ITEMS) + getPaddingTop()
				+ getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Item views are only drawn, never added as children.
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth() - getPaddingRight();
		int bottom = getHeight() - getPaddingBottom();
		if (right <= left || bottom <= top) {
			return;
		}
		int h = itemHeight();
		int cy = centerY();
		int stripTop = cy - h / 2;
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		canvas.drawRect(left, stripTop, right, stripTop + h, stripPaint);

		int count = itemsCount();
		int first = (int) Math.floor((top - cy - offset) / (float) h - 0.5f);
		int last = (int) Math.ceil((bottom - cy - offset) / (float) h + 0.5f);
		int widthSpec = MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		for (int i = first; i <= last; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			View convert = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
			View view = adapter.getItem(index, convert, this);
			if (view == null) {
				continue;
			}
			drawn.add(view);
			view.measure(widthSpec, heightSpec);
			view.layout(0, 0, right - left, h);
			canvas.save();
			canvas.translate(left, stripTop + i * h + offset);
			view.draw(canvas);
			canvas.restore();
		}
		recycled.addAll(drawn);
		drawn.clear();

		canvas.drawLine(left, stripTop, right, stripTop, linePaint);
		canvas.drawLine(left, stripTop + h, right, stripTop + h, linePaint);
		canvas.restore();
	}
}
