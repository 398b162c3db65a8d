/*
 * Supplies string rows to a wheel view and marks one chosen row with a coloured background. The
 * four-argument constructor or setCurrentItem stores the row index and colour flag, and getItem
 * reads them whenever the wheel asks for a row view.
 */
package com.calvirio.it500.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvirio.it500.activity.R;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CommonArrayAdapter extends ArrayWheelAdapter<String> {
	/**
	 * Row index to highlight; it stays -1 until set, so no row from index zero up is marked.
	 */
	private int currentValue = -1;
	private int colorFlag = -1;

	public CommonArrayAdapter(Context context, String[] wvArray,
			int currentItem) {
		super(context, wvArray);
		int SizeOfText = (int) context.getResources().getDimension(
				R.dimen.program_size1);
		setTextSize(SizeOfText);
	}

	public CommonArrayAdapter(Context context, String[] wvArray,
			int currentItem, int colorFlag) {
		this(context, wvArray, currentItem);

		this.currentValue = currentItem;
		this.colorFlag = colorFlag;

		int SizeOfText = (int) context.getResources().getDimension(
				R.dimen.program_size1);
		setTextSize(SizeOfText);
	}

	public void setArrayTextSize(int _size) {
		this.setTextSize(_size);
	}

	/**
	 * Flag 0 paints the chosen row green and flag 1 paints it red; any other flag leaves its
	 * background as the base adapter produced it. Every other row is made transparent, which
	 * clears a highlight left on a recycled view. An exception is printed and the view built so
	 * far is returned, null if the base call failed.
	 */
	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View convertedView = null;
		try {
			convertedView = super.getItem(index, convertView, parent);

			if (index == currentValue) {
				if (colorFlag == 0) {
					convertedView
							.setBackgroundResource(R.drawable.color_background_green);
				} else if (colorFlag == 1) {
					convertedView
							.setBackgroundResource(R.drawable.color_background_red);
				}
			} else {
				convertedView.setBackgroundColor(Color.TRANSPARENT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertedView;
	}

	public void setCurrentItem(int currentItem, int colorFlag) {
		this.currentValue = currentItem;
		this.colorFlag = colorFlag;
	}

	@Override
	protected void configureTextView(TextView view) {
		super.configureTextView(view);
	}
}
