/*
 * Builds a dialog in the CustomProgressDialog style whose progressdialog layout holds an image.
 * createDialog starts that image turning with the progress_round animation and returns the dialog
 * unshown, for the caller to show and dismiss.
 */
package com.calvirio.it500.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;

import com.calvirio.it500.activity.R;

/**
 * Progress dialog with a turning image, shown while requests are out.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.progressdialog);
		// setContentView must come first, since findViewById searches the dialog's content.
		dialog.findViewById(R.id.loadingImageView).startAnimation(
				AnimationUtils.loadAnimation(context, R.anim.progress_round));
		return dialog;
	}
}
