/*
 * Shows the exchange list screen by inflating exchangelist_activity and holds no state of its own
 * beyond a log tag.
 */
package com.allavel.docapp;

import android.app.Activity;
import android.os.Bundle;

public class ExchangeListActivity extends Activity {
	private String TAG = "ExchangeListActivity";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchangelist_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
