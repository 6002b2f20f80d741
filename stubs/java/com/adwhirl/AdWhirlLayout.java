/*
 * Stand-in for the AdWhirl ad mediation layout (an ad service, not rebuilt): a plain banner
 * that shows its ad id. Not the real SDK.
 */
package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdWhirlLayout extends TextView {

	public AdWhirlLayout(Activity activity, String adWhirlKey) {
		super(activity);
		setText("AD " + adWhirlKey);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
		setPadding(4, 8, 4, 8);
	}
}
