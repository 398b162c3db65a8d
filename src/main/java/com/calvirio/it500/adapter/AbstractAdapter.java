/*
 * Keeps the row items in the adapter's own list and answers count, item and id queries from it, so
 * subclasses only build row views in getView, using inflate. clear and addAll change the list and
 * tell the attached list view to redraw.
 */
package com.calvirio.it500.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items; subclasses build the rows.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {
	private Context mContext;
	private List<T> mItems = new ArrayList<T>();

	public AbstractAdapter(Context context) {
		this.mContext = context;
	}

	protected View inflate(int layout) {
		// Passing no parent inflates the row detached from any view group.
		return LayoutInflater.from(mContext).inflate(layout, null);
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * A null list throws NullPointerException from ArrayList.addAll.
	 */
	public void addAll(List<T> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Ids are positions, so an item's id shifts after clear or addAll.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
}
