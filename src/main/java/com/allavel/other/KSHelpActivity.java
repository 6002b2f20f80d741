/*
 * Shows, on the help layout, the icon and name of the KSApp passed in the ksAppInfo extra. Without
 * the extra the views keep their layout defaults.
 */
package com.allavel.other;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.ksfamily.KSApp;

/**
 * 帮助: ksAppInfo 所指应用的图标, 名字与帮助说明
 */
public class KSHelpActivity extends Activity {

	private static final String TAG = "KSHelpActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kshelp_activity);
		// Null when the activity is started without the ksAppInfo extra.
		KSApp ksAppInfo = (KSApp) getIntent().getSerializableExtra("ksAppInfo");
		if (ksAppInfo != null) {
			((ImageView) findViewById(R.id.ksapp_icon)).setImageResource(ksAppInfo.getAppicon());
			((TextView) findViewById(R.id.ksapp_name)).setText(ksAppInfo.getAppname());
		}
	}
}
