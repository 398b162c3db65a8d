/*
 * Builds each row of the device list from a Device, showing its code, name, online, upgrade and
 * battery state, and wires the row's buttons and name editor. Row views are cached in a TagHolder
 * kept as the view's tag, so a recycled row skips the lookups. Listeners are created anew on each
 * getView so that they hold the device now shown in that row. Taps and the Enter key become
 * Messages on the handler given to the constructor; renaming toggles between a text view and an
 * edit field, writes the new name into the Device and reports it.
 */
package com.calvirio.it500.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvirio.it500.activity.R;
import com.calvirio.it500.activity.devicelist.DeviceListActivity;
import com.calvirio.it500.database.Device;

/**
 * Device list adapter. Row actions are not handled here but sent to the handler:
 * MSG_START_REMOVE_DEVICE with the device id for delete, MSG_START_OPERATE_DEVICE with the id for
 * the device icon, MSG_SHOW_UPGRADE or MSG_NO_OTA with the Device for upgrade, and
 * MSG_MODIFY_DEVNAME with the Device after a rename.
 */
public class DeviceAdapter extends AbstractAdapter<Device> {

	private Activity mContext;
	private Handler mHandler;
	/**
	 * Shown in both name views when the device's description is null or empty.
	 */
	private String DEFAULT_DESC_NAME = "IT500 Thermostat";

	public DeviceAdapter(Activity context, Handler handler) {
		super(context);
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView means a new row, so it is inflated and its child views looked up
		// once; otherwise the holder stored in its tag is reused.
		TagHolder tag = null;
		if (convertView != null) {
			tag = (TagHolder) convertView.getTag();
		} else {
			convertView = inflate(R.layout.adapter_device_list);
			tag = new TagHolder();
			tag.buttonDev = (ImageView) convertView.findViewById(R.id.dev_img);
			tag.tvDevCode = (TextView) convertView
					.findViewById(R.id.tv_dev_code);
			tag.tvDevName = (TextView) convertView
					.findViewById(R.id.tv_dev_name);
			tag.etDevName = (EditText) convertView
					.findViewById(R.id.et_dev_name);
			tag.buttonDelete = (ImageButton) convertView
					.findViewById(R.id.dev_clear);
			tag.buttonOTA = (ImageButton) convertView.findViewById(R.id.btn_ota);
			tag.tvReadme = (Button) convertView.findViewById(R.id.txt_readme);
			tag.ivBattery = (ImageView) convertView.findViewById(R.id.iv_low_battery);
			tag.ivOffline = (Button)convertView.findViewById(R.id.iv_offline);

			convertView.setTag(tag);
		}

		Device mDevice = getItem(position);

		tag.tvDevCode.setText(mDevice.getDevName());

		// Listeners are replaced on each bind because the row may now show a different device than
		// when it was last bound.
		tag.etDevName.setOnKeyListener(new mOnKeyListener(mDevice, tag));
		tag.buttonDev.setOnClickListener(new mOnClickListener(mDevice, tag));
		tag.buttonDelete.setOnClickListener(new mOnClickListener(mDevice, tag));
		tag.buttonOTA.setOnClickListener(new mOnClickListener(mDevice, tag));
		tag.tvReadme.setOnClickListener(new mOnClickListener(mDevice, tag));

		setDeviceStatusInfo(mDevice, tag);

		return convertView;
	}

	private void setDeviceStatusInfo(Device mDevice, TagHolder tag) {
		// Every update sits in one try, so an exception stops the rest, and those views keep what
		// the recycled row last showed.
		try {
			/* show offline or online */
			String onLineStatus = mDevice.getOnlineStatus();			
			if (onLineStatus == null || onLineStatus.equals("")) {
				tag.ivOffline.setVisibility(View.VISIBLE);
			}
			// Only a status equal to "1", ignoring case, hides the offline badge; null, empty and
			// any other value leave it visible.
			if("1".equalsIgnoreCase(onLineStatus)) {
				tag.ivOffline.setVisibility(View.GONE);
			}else{
				tag.ivOffline.setVisibility(View.VISIBLE);				
			}
			
			
			/* Show or hide upgrade button */
			int iUpdate = mDevice.getUpdate();
			// Update flag 1 gives an enabled upgrade icon and -1 a grey disabled one; any other
			// value hides the button, while INVISIBLE keeps its space in the row.
			if (iUpdate == 1) {
				tag.buttonOTA.setBackgroundResource(R.drawable.upgrade_icon);
				tag.buttonOTA.setEnabled(true);
				tag.buttonOTA.setVisibility(View.VISIBLE);
			} else if (iUpdate == -1) {
				tag.buttonOTA
						.setBackgroundResource(R.drawable.upgrade_grey_icon);
				tag.buttonOTA.setEnabled(false);
				tag.buttonOTA.setVisibility(View.VISIBLE);
			} else {
				tag.buttonOTA.setVisibility(View.INVISIBLE);
			}

			/* show descName */
			String descName = mDevice.getDescName();
			if (descName == null || descName.equals("")) {
				tag.tvDevName.setText(DEFAULT_DESC_NAME);
				tag.etDevName.setText(DEFAULT_DESC_NAME);
			} else {
				tag.tvDevName.setText(descName);
				tag.etDevName.setText(descName);
			}

			/* show battery status */
			String strBatteryFlag = mDevice.getBatteryStatus();
			// Only battery status "2" shows the low-battery icon.
			if (strBatteryFlag != null && strBatteryFlag.equals("2"))
				tag.ivBattery.setVisibility(View.VISIBLE);
			else
				tag.ivBattery.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Child views of one row, found once at inflate time and kept as the row's tag.
	 */
	private class TagHolder {
		TextView tvDevCode;
		TextView tvDevName;
		EditText etDevName;
		ImageView buttonDev;
		ImageButton buttonDelete;
		ImageButton buttonOTA;
		Button tvReadme;
		ImageView ivBattery;
		Button ivOffline;
	}

	/**
	 * Handles the icon, delete, upgrade and rename buttons of one row for the device bound to it;
	 * the pressed view is told apart by comparing its id with the ids of the holder's views.
	 */
	private class mOnClickListener implements View.OnClickListener {

		private Device mDevice;
		private TagHolder mHolder;

		public mOnClickListener(Device _device, TagHolder _holder) {
			this.mDevice = _device;
			this.mHolder = _holder;
		}

		@Override
		public void onClick(View v) {
			try {
				int iViewId = v.getId();
				if (iViewId == mHolder.buttonDelete.getId()) {
					Message mMsg = new Message();
					mMsg.what = DeviceListActivity.MSG_START_REMOVE_DEVICE;
					// The handler receives only the device id, not the Device.
					mMsg.obj = mDevice.getDevId();
					mHandler.sendMessage(mMsg);
				} else if (iViewId == mHolder.buttonDev.getId()) {
					// MSG_START_OPERATE_DEVICE is sent only for type "1" devices whose online
					// status is "1"; otherwise the tap does nothing.
					if (mDevice.getTypeId().equals("1")) {
                        String strOnline = mDevice.getOnlineStatus();
                        if(strOnline != null && strOnline.equalsIgnoreCase("1")) {
                            Message mMsg = new Message();
                            mMsg.what = DeviceListActivity.MSG_START_OPERATE_DEVICE;
                            mMsg.obj = mDevice.getDevId();
                            mHandler.sendMessage(mMsg);
                        }
					}
				} else if (iViewId == mHolder.buttonOTA.getId()) {
					Message mMsg = new Message();
					// Any battery status other than "0", none included, sends MSG_NO_OTA instead
					// of MSG_SHOW_UPGRADE.
					if(!"0".equals(mDevice.getBatteryStatus()))
						mMsg.what = DeviceListActivity.MSG_NO_OTA;
					else
						mMsg.what = DeviceListActivity.MSG_SHOW_UPGRADE;
					mMsg.obj = mDevice;
					mHandler.sendMessage(mMsg);
				} else if (iViewId == mHolder.tvReadme.getId()) {
					// The rename button flips between the shown name and the edit field; only the
					// Enter key saves the edit, and a second press just hides the field.
					if (mHolder.tvDevName.getVisibility() == View.VISIBLE) {
						mHolder.tvDevName.setVisibility(View.GONE);
						mHolder.etDevName.setVisibility(View.VISIBLE);
						mHolder.etDevName.setFocusable(true);
					} else {
						mHolder.tvDevName.setVisibility(View.VISIBLE);
						mHolder.etDevName.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * On Enter key down, hides the edit field, shows and stores the trimmed text, and sends the
	 * updated Device with MSG_MODIFY_DEVNAME. An empty result is stored as is, so the next bind
	 * shows the default name. Returning false lets the key event carry on to the field's own
	 * handling.
	 */
	private class mOnKeyListener implements View.OnKeyListener {

		private Device mDevice;
		private TagHolder mHolder;

		public mOnKeyListener(Device _device, TagHolder _holder) {
			this.mDevice = _device;
			this.mHolder = _holder;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_ENTER) {
				mHolder.etDevName.setVisibility(View.GONE);
				mHolder.tvDevName.setVisibility(View.VISIBLE);
				String strDevName = mHolder.etDevName.getText().toString()
						.trim();
				mHolder.tvDevName.setText(strDevName);
				mDevice.setDescName(strDevName);

				Message mMsg = new Message();
				mMsg.what = DeviceListActivity.MSG_MODIFY_DEVNAME;
				mMsg.obj = mDevice;
				mHandler.sendMessage(mMsg);
			}
			return false;
		}
	}
}
