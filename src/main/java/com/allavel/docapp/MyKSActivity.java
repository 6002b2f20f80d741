/*
 * Shows the logged-in user's favorite documentaries as a list and opens the movie page for the
 * tapped entry. Each onResume checks the login first: without one it sets the empty-view text and
 * offers a dialog that starts the login, and with one it fetches the favorites on a worker through
 * Asynchronous. The callback then builds a FavoriteAdapter holding both the assets and their
 * display names. A click indexes the adapter's favorites list by position, so the two lists must
 * stay in the same order.
 */
package com.allavel.docapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.common.VideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的收藏: 登录用户收藏的纪录片, 选择一部打开它的页面; 没有登录时提示登录
 */
public class MyKSActivity extends ListActivity {

	private static final String TAG = "MyKSActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asset_list_activity);
		NavigationBar.setup(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the login screen checks again and reloads. The
		// early return leaves any earlier adapter in place.
		if (!UserService.getInstance().islogin(this)) {
			((TextView) findViewById(android.R.id.empty)).setText(R.string.not_login_short);
			new AlertDialog.Builder(this).setIcon(R.drawable.ksicon).setTitle(R.string.not_login_short)
				.setPositiveButton(R.string.str_login, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Hands this activity's class name to UserService.login. UserLoginActivity
						// starts the class named in its callBackActivity extra after a successful
						// login.
						UserService.getInstance().login(MyKSActivity.this, MyKSActivity.class.getName());
					}
				}).setNegativeButton(R.string.str_cancel, null).show();
			return;
		}
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				// Runs on the worker thread. The list reaches the callback under the key
				// favorites, which the callback reads back by the same name.
				setCallbackParameter("favorites", UserFavoriteService.getInstance().getFavorites(getString(R.string.appcode), context));
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter, Message msg) {
				List<VideoAsset> favorites = (List<VideoAsset>) outputparameter.get("favorites");
				List<String> names = new ArrayList<String>();
				for (VideoAsset asset : favorites) {
					names.add(asset.getDisplayName(getApplication()));
				}
				((TextView) findViewById(android.R.id.empty)).setText(R.string.favorites_none);
				setListAdapter(new FavoriteAdapter(favorites, names));
			}
		});
		asynchronous.start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position maps straight into favorites because names was built from that list in the
		// same order.
		VideoAsset asset = ((FavoriteAdapter) getListAdapter()).favorites.get(position);
		Intent intent = new Intent(this, MovieAssetActivity.class);
		intent.putExtra("assetKey", asset.getAssetKey());
		intent.putExtra("assetType", asset.getAssetType());
		startActivity(intent);
	}

	private class FavoriteAdapter extends ArrayAdapter<String> {

		/**
		 * Kept beside the names that ArrayAdapter shows, so a clicked position can be mapped back
		 * to its VideoAsset.
		 */
		final List<VideoAsset> favorites;

		FavoriteAdapter(List<VideoAsset> favorites, List<String> names) {
			super(MyKSActivity.this, R.layout.messagefriendrow, R.id.friendsname, names);
			this.favorites = favorites;
		}
	}
}
