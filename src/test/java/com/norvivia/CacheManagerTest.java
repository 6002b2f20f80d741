/*
 * Drives the creative cache through NorviViaAdView.showAd: each call parses an ad, checks the
 * cache, and on a miss downloads the creative and saves it. The first event the view records tells
 * a hit (HasRes) from a miss (noHasRes). Creatives are local files reached through a file: URI, so
 * a download reads them from disk. The cache's index is the JSON file cfg.bin in the files
 * directory, holding the bytes used and one entry per creative; the tests check eviction, recovery
 * from an index that won't parse, and expiry.
 */
package com.norvivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.norvivia.AdView.NorviViaAdListener.NorviViaEventCode;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private File creatives;

	@Before
	public void setUp() throws Exception {
		DeviceInfo.getInstance().storageEnabled = false;
		// A 1 KB limit per the test's own comment, with 400-byte creatives: 2 × 400 = 800 fits,
		// and a third makes 1200, which does not.
		CacheManager.setSmallLimit(1);
		creatives = new File(context.getCacheDir(), "creatives");
		creatives.mkdirs();
		for (String name : new String[] { "a", "b", "c" }) {
			FileOutputStream out = new FileOutputStream(new File(creatives, name + ".png"));
			out.write(new byte[400]);
			out.close();
		}
	}

	private String ad(String name) {
		int sw = DeviceInfo.getInstance().getShortSide(context);
		// The only image is exactly screen-wide, so it is always the one chosen.
		return "<ad type=\"banner\"><img dld_base=\"" + creatives.toURI() + "\"><i width=\"" + sw
				+ "\" height=\"50\" value=\"" + name + ".png\"/></img></ad>";
	}

	private NorviViaEventCode show(String name) throws Exception {
		NorviViaAdView view = new NorviViaAdView(context);
		view.showAd(ad(name));
		// A new view for each call, so element 0 is this call's cache result.
		return view.events.get(0);
	}

	@Test
	public void savesFindsAgainAndEvictsOldestFirst() throws Exception {
		// Trace: a misses, then hits; b misses, leaving 800 bytes used; c misses and evicts a as
		// the oldest; b and c then hit, the index shows 800 bytes in 2 entries, and a misses
		// again.
		assertEquals(NorviViaEventCode.noHasRes, show("a"));
		assertEquals(NorviViaEventCode.HasRes, show("a"));
		assertEquals(NorviViaEventCode.noHasRes, show("b"));
		// a third 400-byte creative does not fit in 1 KB: the oldest one goes
		assertEquals(NorviViaEventCode.noHasRes, show("c"));
		assertEquals(NorviViaEventCode.HasRes, show("b"));
		assertEquals(NorviViaEventCode.HasRes, show("c"));
		JSONObject config = new JSONObject(new String(DeviceInfo.readFile(context.getFilesDir().getPath(), "cfg.bin")));
		assertEquals(800, config.getLong("useSize"));
		assertEquals(2, config.getJSONArray("ad").length());
		assertEquals(NorviViaEventCode.noHasRes, show("a"));
	}

	@Test
	public void aStoredConfigThatDoesNotParseStartsAnEmptyCache() throws Exception {
		// A truncated JSON index; the cache then starts out empty, so the first show misses and
		// the second hits.
		DeviceInfo.writeFile(context, "cfg.bin", "{\"useSize\": 4".getBytes());
		assertEquals(NorviViaEventCode.noHasRes, show("a"));
		assertEquals(NorviViaEventCode.HasRes, show("a"));
	}

	@Test
	public void dropsEntriesOlderThanThirtyDays() throws Exception {
		String dir = context.getFilesDir().getPath();
		DeviceInfo.writeFile(context, "old.png", new byte[10]);
		DeviceInfo.writeFile(context, "new.png", new byte[20]);
		long day = 24L * 60 * 60 * 1000;
		JSONArray entries = new JSONArray();
		// One entry 31 days old and one 29 days old, on either side of the 30-day limit.
		entries.put(new JSONObject().put("name", "old.png").put("time", System.currentTimeMillis() - 31 * day).put("useSize", 10).put("url", "u1"));
		entries.put(new JSONObject().put("name", "new.png").put("time", System.currentTimeMillis() - 29 * day).put("useSize", 20).put("url", "u2"));
		DeviceInfo.writeFile(context, "cfg.bin", new JSONObject().put("useSize", 30).put("ad", entries).toString().getBytes());

		// clearExpired returns true and deletes the old file. It lowers useSize from 30 to 20 and
		// keeps one entry, leaving the newer file's bytes as they were.
		assertTrue(new CacheManager().clearExpired(context));

		assertFalse(DeviceInfo.fileExists(dir, "old.png"));
		assertTrue(DeviceInfo.fileExists(dir, "new.png"));
		JSONObject config = new JSONObject(new String(DeviceInfo.readFile(dir, "cfg.bin")));
		assertEquals(20, config.getLong("useSize"));
		assertEquals(1, config.getJSONArray("ad").length());
		assertArrayEquals(new byte[20], DeviceInfo.readFile(dir, "new.png"));
	}
}
