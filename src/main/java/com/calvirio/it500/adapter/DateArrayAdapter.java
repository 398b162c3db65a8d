/*
 * Supplies string rows, sized by the holiday_size dimension, to a wheel view and paints the row at
 * the stored index green.
 */
package com.calvirio.it500.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvirio.it500.activity.R;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class DateArrayAdapter extends ArrayWheelAdapter<String> {
	/**
	 * Stays -1 until the three-argument constructor or setCurrentItem sets it, so no row from
	 * index zero up is green.
	 */
	private int currentItem = -1;

	public DateArrayAdapter(Context context, String[] wvArray) {
		super(context, wvArray);
		int SizeOfText = (int) context.getResources().getDimension(
				R.dimen.holiday_size);
		setTextSize(SizeOfText);
	}

	public DateArrayAdapter(Context context, String[] wvArray, int currentItem) {
		super(context, wvArray);

		int SizeOfText = (int) context.getResources().getDimension(
				R.dimen.holiday_size);
		setTextSize(SizeOfText);

		this.currentItem = currentItem;
	}

	@Override
	public int getItemsCount() {
		return super.getItemsCount();
	}

	public void setCurrentItem(int currentItem) {
		this.currentItem = currentItem;
	}

	/**
	 * Non-matching rows are set transparent so a recycled view loses an old highlight. An
	 * exception is printed and the view built so far is returned, null if the base call failed.
	 */
	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View convertedView = null;
		try {
			convertedView = super.getItem(index, convertView, parent);

			if (currentItem == index) {
				convertedView
						.setBackgroundResource(R.drawable.color_background_green);
			} else {
				convertedView.setBackgroundColor(Color.TRANSPARENT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertedView;
	}

	@Override
	protected void configureTextView(TextView view) {
		super.configureTextView(view);
	}

}
