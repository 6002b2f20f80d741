/*
 * Plays the "urls" segments one after another in a VideoView. current is the index of the segment
 * playing; completion and error both move it on through playNext. play finishes the activity once
 * current runs past the last segment. An optional "referer" extra is sent as a Referer header with
 * each segment.
 */
package com.allavel.videoplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.allavel.R;
import com.allavel.common.PreferenceSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 播放器: 依次播放 urls 中的各段, 按设置全屏
 */
public class VideoPlayerActivity extends Activity {

	private static final String TAG = "VideoPlayerActivity";

	private ArrayList<String> urls;
	private int current = 0;
	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fullscreen flag is set before setContentView.
		if (PreferenceSetting.getVideoplayerFullscreen(getApplication())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.video_player);
		urls = getIntent().getStringArrayListExtra("urls");
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playNext();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(VideoPlayerActivity.this, R.string.play_failed, Toast.LENGTH_SHORT).show();
				playNext();
				// Returning true marks the error handled, so MediaPlayer does not also call the
				// completion listener and skip a second segment.
				return true;
			}
		});
		play();
	}

	private void play() {
		// With no list the activity finishes at once; with 3 URLs, current reaching 3 ends
		// playback.
		if (urls == null || current >= urls.size()) {
			finish();
			return;
		}
		Map<String, String> headers = new HashMap<String, String>();
		// The header map is rebuilt for each segment, empty when there is no referer.
		if (getIntent().getStringExtra("referer") != null) {
			headers.put("Referer", getIntent().getStringExtra("referer"));
		}
		videoView.setVideoURI(Uri.parse(urls.get(current)), headers);
		videoView.start();
	}

	private void playNext() {
		// Moves to the next index even after an error, so a failed segment is skipped.
		current++;
		play();
	}
}
