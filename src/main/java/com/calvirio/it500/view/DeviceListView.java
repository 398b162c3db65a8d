/*
 * A plain ListView subclass with only the constructor that layout inflation calls, so it can be
 * named in XML layouts.
 */
package com.calvirio.it500.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The device list of activity_device_list.
 */
public class DeviceListView extends ListView {

	public DeviceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
