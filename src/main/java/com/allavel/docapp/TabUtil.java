/*
 * Marks a tab as the selected one by setting the highlighted background drawable and white text.
 */
package com.allavel.docapp;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

/**
 * 页签样式
 */
public class TabUtil {

	/**
	 * 把页签显示为当前页签
	 */
	public static void setTabStyle(Activity activity, TextView tab) {
		tab.setBackgroundResource(R.drawable.bar_index_h);
		tab.setTextColor(Color.WHITE);
	}
}
