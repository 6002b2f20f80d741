/*
 * Checks SearchSuggestionProvider in two ways: its direct query(String) lookup by pinyin prefix,
 * and its content-provider query. The content-provider query returns matching titles for a term
 * and recent queries for an empty term. The provider is set up under its own authority against the
 * local backend.
 */
package com.allavel.docapp;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import backend.BackendServer;

import com.allavel.common.VideoAsset;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionProviderTest {

	private SearchSuggestionProvider provider;
	/**
	 * This is the path the search framework queries for suggestions, and the term is passed in
	 * selectionArgs[0].
	 */
	private final Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		provider = Robolectric.setupContentProvider(SearchSuggestionProvider.class, SearchSuggestionProvider.AUTHORITY);
	}

	private String name(List results, int i) {
		return ((VideoAsset) results.get(i)).getAssetName();
	}

	@Test
	public void searchesByPinyinPrefixOrFindsNothing() {
		// The pinyin prefix "she" matches exactly one title, and a term with no match gives an
		// empty list.
		List byPinyin = provider.query("she");
		assertEquals(1, byPinyin.size());
		assertEquals("舌尖上的中国", name(byPinyin, 0));
		assertEquals(0, provider.query("没有").size());
	}

	@Test
	public void suggestsMatchesOrFallsBackToRecentQueries() {
		Cursor cursor = provider.query(uri, null, null, new String[] { "gu" }, null);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("故宫", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The text and query columns both hold the title, so picking the suggestion searches for
		// that title.
		assertEquals("故宫", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));

		// Inserting into /suggestions stores a recent query, which an empty term then returns as
		// the only row.
		provider.insert(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions"), recent("蓝色星球"));
		Cursor recents = provider.query(uri, null, null, new String[] { "" }, null);
		assertEquals(1, recents.getCount());
		recents.moveToFirst();
		assertEquals("蓝色星球", recents.getString(recents.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
	}

	/**
	 * Builds the values of a recent query: display text, query and the current time as date.
	 */
	private android.content.ContentValues recent(String query) {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("display1", query);
		values.put("query", query);
		values.put("date", System.currentTimeMillis());
		return values;
	}
}
