/*
 * Base for paged documentary lists. A subclass sets listUrl and calls loadMore, which fetches one
 * page on a worker thread from an offset equal to the current item count. It then appends the
 * items to the shared adapter, records the server's total and calls the loaded hook. A scroll
 * listener calls loadMore again when the last row is visible and fewer items are held than the
 * total. The loading flag keeps one request in flight at a time, and row images load through
 * AsyncImageLoader, matched to rows by their URL tag.
 */
package com.allavel.docapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AssetList;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.ArrayList;
import java.util.Map;

/**
 * 纪录片列表: 按 listUrl 从搜索服务器分页取得(只含可下载的片源), 滚动到底时取下一页,
 * 选择一部打开它的页面.
 */
public abstract class VideoListActivity extends ListActivity {

	private static final String TAG = "VideoListActivity";

	/** 第一页的地址, start=0 */
	protected String listUrl;
	/**
	 * The total the server reports for the query. It stays 0 until the first page arrives, so
	 * scrolling triggers no extra load before then.
	 */
	protected int totalResultCount = 0;
	/**
	 * True while a page request runs. It is reset on both success and failure, so later loads are
	 * not blocked.
	 */
	private boolean loading = false;
	protected ArrayAdapter<SimpleVideoAsset> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asset_list_activity);
		NavigationBar.setup(this);
		adapter = new ArrayAdapter<SimpleVideoAsset>(this, R.layout.episodeassetrow, new ArrayList<SimpleVideoAsset>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so every field set below must be set again on each call.
				View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.episodeassetrow, parent, false);
				SimpleVideoAsset asset = getItem(position);
				((TextView) row.findViewById(R.id.toptext)).setText(asset.getDisplayName());
				ImageView image = (ImageView) row.findViewById(R.id.assetImage);
				// The tag ties the view to its image URL. The loader callback finds the view by
				// this tag, so a recycled row now showing another asset does not get the wrong
				// bitmap.
				image.setTag(asset.getBigImageUrl());
				// Returns the bitmap at once when it is cached; otherwise the callback sets it
				// later.
				Bitmap cached = AsyncImageLoader.instance().loadBitmap(asset.getBigImageUrl(), new AsyncImageLoader.ImageCallback1() {
					public void imageLoaded(Bitmap bitmap, String imageUrl) {
						ImageView view = (ImageView) getListView().findViewWithTag(imageUrl);
						if (view != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
				if (cached != null) {
					image.setImageBitmap(cached);
				}
				return row;
			}
		};
		setListAdapter(adapter);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With 20 rows loaded, rows 12 to 19 visible (first 12, count 8) and
				// totalResultCount 45: 12 + 8 >= 20 and 20 < 45, so the next page is requested
				// from start 20.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && adapter.getCount() < totalResultCount) {
					loadMore();
				}
			}
		});
	}

	/**
	 * 取得下一页
	 */
	protected void loadMore() {
		// Ignores repeated scroll events during a request, and calls made before a subclass has
		// set listUrl.
		if (loading || listUrl == null) {
			return;
		}
		loading = true;
		// The offset is captured before the worker starts, so it matches the rows present when the
		// request was made.
		final int start = adapter.getCount();
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				setCallbackParameter("assetList", AssetList.fetchPage(getApplication(), listUrl, start));
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter, Message msg) {
				AssetList assetList = (AssetList) outputparameter.get("assetList");
				// Updated on every page, so the scroll check uses the latest total.
				totalResultCount = assetList.getTotalResultCount();
				for (int i = 0; i < assetList.getCurrentItemCount(); i++) {
					adapter.add(new SimpleVideoAsset(assetList.get(i), getApplication()));
				}
				// The flag is cleared before loaded runs, so an override of loaded can start
				// another load.
				loading = false;
				loaded();
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception e, Message msg) {
				// Nothing is appended on failure. Once a page has loaded, the next scroll to the
				// bottom retries from the same offset.
				loading = false;
				Toast.makeText(VideoListActivity.this, R.string.network_problem, Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
	}

	/**
	 * 一页取得之后
	 */
	protected void loaded() {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		SimpleVideoAsset asset = adapter.getItem(position);
		Intent intent = new Intent(this, MovieAssetActivity.class);
		intent.putExtra("assetKey", asset.getAssetKey());
		intent.putExtra("assetType", asset.getAssetType());
		startActivity(intent);
	}
}
