/*
 * Feeds a wheel view with time strings whose last two characters are an AM/PM suffix, splitting
 * each into the hour and suffix views of the time_hour layout. The base adapter only inflates that
 * layout, and getItemText returns an empty string because getItem fills the text views itself. The
 * row at the stored index gets a green or red background, depending on the colour flag.
 */
package com.calvirio.it500.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvirio.it500.activity.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class UnitArrayAdapter extends AbstractWheelTextAdapter {

	private String[] items;
	/**
	 * Set from items.length at construction and reported by getItemsCount.
	 */
	private int count;
	private Context mContext;

	private int currentValue = -1;
	private int colorFlag = -1;

	public UnitArrayAdapter(Context context, String[] items) {
		super(context, R.layout.time_hour, NO_RESOURCE);
		this.items = items;
		this.count = items.length;
		mContext = context;
	}

	public UnitArrayAdapter(Context context, String[] items, int currentItem,
			int colorFlag) {
		this(context, items);
		this.currentValue = currentItem;
		this.colorFlag = colorFlag;
		mContext = context;
	}

	public void setCurrentItem(int currentItem, int colorFlag) {
		this.currentValue = currentItem;
		this.colorFlag = colorFlag;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = super.getItem(index, convertView, parent);

		TextView tvHour = (TextView) view.findViewById(R.id.time_hour);
		TextView tvAMPM = (TextView) view.findViewById(R.id.time_ampm);

		// Each item needs at least two characters, so "12:00AM" splits into "12:00" and "AM"; a
		// shorter item makes substring throw, and nothing here catches it. An index at or past
		// count leaves the views unfilled.
		if (index < count) {
			int iLen = items[index].length();

			// the last two characters are the AM/PM suffix
			String strHour = items[index].substring(0, iLen - 2);
			String strAMPM = items[index].substring(iLen - 2, iLen);

			tvHour.setText(strHour);
			tvAMPM.setText(strAMPM);

			if (index == currentValue) {
				if (colorFlag == 0) {
					view.setBackgroundResource(R.drawable.color_background_green);
				} else if (colorFlag == 1) {
					view.setBackgroundResource(R.drawable.color_background_red);
				}
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		// The size, in pixels, is applied to the hour only; the AM/PM text keeps its layout size.
		int SizeOfText = (int) context.getResources().getDimension(
				R.dimen.program_size1);
		tvHour.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeOfText);

		return view;
	}

	@Override
	public int getItemsCount() {
		return count;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return "";
	}
}
