package com.allavel.docapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.SiteUrls;

/**
 * 一集的页面: 信息, 评价, 观看与下载的片源, 签到; 菜单中收藏, 推送到云设备, 分享与设置.
 * 遥控按钮把选中的片源推送到用户的设备.
 */
public class EpisodeAssetActivity extends AssetActivity {

	private static final String TAG = "EpisodeAssetActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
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
		getPlayUrl();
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
			favoritesListener.onClick(null);
			return true;
		case R.id.menu_push:
			SiteUrls.SiteUrl siteUrl = playSource();
			if (siteUrl != null) {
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
