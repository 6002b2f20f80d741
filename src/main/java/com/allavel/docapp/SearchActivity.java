/*
 * Turns an ACTION_SEARCH intent into a paged VideoListActivity query. It saves the query as a
 * recent suggestion, puts the encoded, trimmed text into the {query} slot of the search URL and
 * calls loadMore. A new intent clears the adapter and searches again.
 */
package com.allavel.docapp;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.widget.TextView;

import java.net.URLEncoder;

/**
 * 搜索结果: 按名字, 拼音或人物搜索纪录片; 搜索词保存为搜索建议
 */
public class SearchActivity extends VideoListActivity {

	private static final String TAG = "SearchActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		search(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the latest search.
		setIntent(intent);
		adapter.clear();
		search(intent);
	}

	private void search(Intent intent) {
		String query = intent.getStringExtra(SearchManager.QUERY);
		TextView empty = (TextView) findViewById(android.R.id.empty);
		// Intents that are not searches, and blank queries, show the search hint and load nothing.
		if (!Intent.ACTION_SEARCH.equals(intent.getAction()) || query == null || query.trim().length() == 0) {
			empty.setText(R.string.search_empty);
			return;
		}
		new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE).saveRecentQuery(query, null);
		// A query of "  planet " is trimmed to "planet" before URL encoding.
		listUrl = InterfaceConstants.SEARCHSERVICEPREFIX.replace("{query}", URLEncoder.encode(query.trim()));
		loadMore();
	}

	@Override
	protected void loaded() {
		((TextView) findViewById(android.R.id.empty)).setText(R.string.search_none);
	}
}
