/*
 * Home page startup runs in a fixed order: super.onCreate, then UserService init, then the update,
 * activation and navigation checks. After that, the inherited listUrl is set to the
 * latest-documentary list and loadMore is called.
 */
package com.allavel.docapp;

import android.os.Bundle;

import com.allavel.common.AppActiveUtil;
import com.allavel.common.UpdateUtil;
import com.allavel.user.UserService;

/**
 * 首页: 最新的纪录片. 启动时检查更新, 激活, 以及收藏更新与新消息.
 */
public class AssetListActivity extends VideoListActivity {

	private static final String TAG = "AssetListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserService.getInstance().init(this);
		UpdateUtil.checkUpdate(this);
		AppActiveUtil.appActive(this, getString(R.string.partner));
		NavigationBar.checkUpdate(this);
		listUrl = InterfaceConstants.LATESTDOCUMENTARYLIST;
		loadMore();
	}
}
