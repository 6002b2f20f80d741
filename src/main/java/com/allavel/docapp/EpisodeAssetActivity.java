/*
 * An episode page built on AssetActivity. After the base setup, initNeighbours reads the list
 * context from the intent: assetKeys, position, currPage and totalPage. Previous and Next start a
 * new EpisodeAssetActivity from a copy of the current intent with a changed position. When Next
 * passes the last loaded key, loadNextPage fetches more keys through Asynchronous from the listUrl
 * extra and opens the first new one. The remote button and the push menu both use the first play
 * URL.
 */
package com.allavel.docapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AssetList;
import com.allavel.common.SiteUrls;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.Map;

/**
 * 一集的页面: 信息, 评价, 观看与下载的片源, 签到; 菜单中收藏, 推送到云设备, 分享与设置.
 * 遥控按钮把选中的片源推送到用户的设备. 由剧集列表打开时, 上一个与下一个打开列表中相邻的一集,
 * 过了已载入的最后一集而列表还有下一页时先载入下一页.
 */
public class EpisodeAssetActivity extends AssetActivity {

	private static final String TAG = "EpisodeAssetActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout and remoteControlPanelListener are set before super.onCreate, so both exist
		// by the time AssetActivity's onCreate runs.
		setContentView(R.layout.episodeasset_activity);
		remoteControlPanelListener = new View.OnClickListener() {
			public void onClick(View v) {
				SiteUrls.SiteUrl siteUrl = playSource();
				if (siteUrl != null) {
					push(getAsset(), siteUrl);
				}
			}
		};
		super.onCreate(savedInstanceState);
		initData();
		((TextView) findViewById(R.id.assetName)).setText(displayName);
		initUI();
		// initUI may finish the page; returning here skips the play URL request and the neighbour
		// setup.
		if (isFinishing()) {
			return; // no such asset
		}
		getPlayUrl();
		initNeighbours();
	}

	private void initNeighbours() {
		final String[] assetKeys = getIntent().getStringArrayExtra("assetKeys");
		final int position = getIntent().getIntExtra("position", 0);
		final int currPage = getIntent().getIntExtra("currPage", 0);
		// More pages remain while currPage is below totalPage. With neither extra present both are
		// 0, so morePages is false.
		boolean morePages = currPage < getIntent().getIntExtra("totalPage", 0);
		View previous = findViewById(R.id.previous_episode);
		View next = findViewById(R.id.next_episode);
		previous.setEnabled(assetKeys != null && position > 0);
		// Without assetKeys both buttons are disabled, so the listeners never see a null array.
		// For example, 20 keys at position 19 on page 1 of 3 enables Next, which then loads page
		// 2.
		next.setEnabled(assetKeys != null && (position + 1 < assetKeys.length || morePages));
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openEpisode(assetKeys, position - 1, currPage);
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (position + 1 < assetKeys.length) {
					openEpisode(assetKeys, position + 1, currPage);
				} else {
					loadNextPage(assetKeys, currPage);
				}
			}
		});
	}

	/**
	 * 以同样的附加信息打开列表中的一集
	 */
	private void openEpisode(String[] assetKeys, int position, int currPage) {
		// Copying the intent keeps listUrl, totalPage and the other extras, and this page is not
		// finished.
		Intent intent = new Intent(getIntent());
		intent.putExtra("position", position);
		intent.putExtra("currPage", currPage);
		intent.putExtra("assetKeys", assetKeys);
		intent.putExtra("assetKey", assetKeys[position]);
		startActivity(intent);
	}

	/**
	 * 像剧集列表那样从 listUrl 载入下一页, 然后打开其中的第一集
	 */
	private void loadNextPage(final String[] assetKeys, final int currPage) {
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg(getString(R.string.getdata));
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				// This runs on the worker thread, with the count of keys already loaded passed as
				// fetchPage's third argument.
				setCallbackParameter("assetList", AssetList.fetchPage(getApplication(), getIntent().getStringExtra("listUrl"), assetKeys.length));
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter, Message msg) {
				AssetList assetList = (AssetList) outputparameter.get("assetList");
				// An empty page is reported like a network failure and opens nothing.
				if (assetList.getCurrentItemCount() == 0) {
					Toast.makeText(EpisodeAssetActivity.this, R.string.network_problem, Toast.LENGTH_SHORT).show();
					return;
				}
				// For example, 20 old keys plus 20 fetched make 40; index 20, the first new
				// episode, opens as page currPage + 1.
				String[] keys = new String[assetKeys.length + assetList.getCurrentItemCount()];
				System.arraycopy(assetKeys, 0, keys, 0, assetKeys.length);
				for (int i = 0; i < assetList.getCurrentItemCount(); i++) {
					keys[assetKeys.length + i] = assetList.get(i).getAssetKey();
				}
				openEpisode(keys, assetKeys.length, currPage + 1);
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception e, Message msg) {
				Toast.makeText(EpisodeAssetActivity.this, R.string.network_problem, Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
	}

	/**
	 * 第一个播放片源; 没有时提示
	 */
	private SiteUrls.SiteUrl playSource() {
		if (siteUrls.getPlayUrls().isEmpty()) {
			Toast.makeText(this, R.string.flvcat_exception_notfound, Toast.LENGTH_SHORT).show();
			return null;
		}
		return siteUrls.getPlayUrls().get(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_favorite:
			// Menu items reuse the page's button listeners and pass null as the view.
			favoritesListener.onClick(null);
			return true;
		case R.id.menu_push:
			SiteUrls.SiteUrl siteUrl = playSource();
			if (siteUrl != null) {
				// The menu push passes 2 as an extra argument, unlike the remote button's push.
				push(getAsset(), siteUrl, 2);
			}
			return true;
		case R.id.menu_share:
			shareListener.onClick(null);
			return true;
		case R.id.menu_setting:
			settingListener.onClick(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
