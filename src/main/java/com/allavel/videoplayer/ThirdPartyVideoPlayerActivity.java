package com.allavel.videoplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.allavel.R;

import java.util.ArrayList;

/**
 * 用其他播放器播放: 把第一段交给能播放视频的程序; 没有时提示
 */
public class ThirdPartyVideoPlayerActivity extends Activity {

	private static final String TAG = "ThirdPartyVideoPlayerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> urls = getIntent().getStringArrayListExtra("urls");
		// A missing or empty list sends nothing and only finishes.
		if (urls != null && !urls.isEmpty()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(urls.get(0)), "video/*");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// Thrown when no installed app handles the intent.
				Toast.makeText(this, R.string.no_player, Toast.LENGTH_SHORT).show();
			}
		}
		// Runs on every path, including after the toast.
		finish();
	}
}
