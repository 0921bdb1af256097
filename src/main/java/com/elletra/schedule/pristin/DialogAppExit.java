/*
 * Shows a confirmation dialog with no title, built from app_exit_popup, whose two buttons either
 * just close it or close it and finish the Activity passed in. The Context builds the dialog,
 * while the separate Activity is the one ended.
 */
package com.elletra.schedule.pristin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks whether to leave the app: cancel closes the dialog, exit finishes the activity.
 */
public class DialogAppExit extends Dialog {
	private Activity mActivity;
	
	public DialogAppExit(Context context, Activity activity) {
		super(context);
		mActivity = activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this call has to stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_exit_popup);
		
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		findViewById(R.id.btn_app_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed first so it is no longer showing when the activity it
				// belongs to starts finishing.
				dismiss();
				mActivity.finish();
			}
		});
	}
}
