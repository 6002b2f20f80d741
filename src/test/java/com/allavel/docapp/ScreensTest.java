/*
 * Runs the app's screens under Robolectric against the local backend. It covers the launcher list
 * and bottom bar, the documentary page with episodes, paging and voting, the episode page's watch,
 * download, push and favorite actions, search, and favorites. Screens load on background threads,
 * so the helpers rows, waitText and started poll through Wait.until. login adds an account, and
 * layout forces the list to draw its rows.
 */
package com.allavel.docapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import backend.Devices;

import com.allavel.Wait;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAssetMap;
import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.user.UserLoginActivity;
import com.allavel.user.UserService;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.videoplayer.VideoPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		// User state is initialized for each test before any screen reads it.
		UserService.getInstance().init(app);
	}

	private void login(String user, String password) {
		UserAccountHelper.getInstance().addAccount(user, password, 1, app);
	}

	/**
	 * Waits until the adapter exists and has exactly count rows.
	 */
	private void rows(final ListActivity screen, final int count) throws Exception {
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.getListAdapter() != null && screen.getListAdapter().getCount() == count;
			}
		});
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void waitText(final Activity activity, final int id, final String text) throws Exception {
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(activity, id));
			}
		});
	}

	/**
	 * getNextStartedActivity consumes the intent, so the next call waits for the activity started
	 * after it.
	 */
	private Intent started(final Activity activity) throws Exception {
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Exact width and a height of up to 20000 make the list draw every row down to the last, which
	 * the paging checks rely on.
	 */
	private void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 20000);
	}

	@Test
	public void theLauncherListsTheLatestAndTheBarOpensEachScreen() throws Exception {
		login("li", "abcdef");
		UserFavoriteService.getInstance().addFavorite("docapp", app, new FavoriteAsset(VideoAssetMap.instance().getAsset("103_0", "16", app)));
		StringUtil.getStringFromURL("http://web.example/admin/publish.jsp?id=103");

		AssetListActivity home = Robolectric.buildActivity(AssetListActivity.class).setup().get();
		rows(home, 3);
		assertEquals("蓝色星球", home.adapter.getItem(0).getDisplayName());
		// The favorite added above shows as a count of 1 on the bar.
		waitText(home, R.id.v_update_favorite, "1");
		shadowOf(home.getListView()).performItemClick(2);
		Intent movie = started(home);
		assertEquals(MovieAssetActivity.class.getName(), movie.getComponent().getClassName());
		assertEquals("102_0", movie.getStringExtra("assetKey"));

		home.findViewById(R.id.v_bottom_favorite).performClick();
		assertEquals(MyKSActivity.class.getName(), started(home).getComponent().getClassName());
		home.findViewById(R.id.v_bottom_down).performClick();
		assertEquals(DownloadServiceActivity.class.getName(), started(home).getComponent().getClassName());
		// Grid positions 0 to 5 open these screens in this order.
		Class<?>[] menu = { UserLoginActivity.class, PreferenceSettingActivity.class, KSFamilyListActivity.class, KSHelpActivity.class,
				KSAboutActivity.class, ExchangeListActivity.class };
		for (int i = 0; i < menu.length; i++) {
			// The menu is opened again before each pick, and the position doubles as the id.
			home.findViewById(R.id.v_bottom_more).performClick();
			NavigationBar.menuGrid.performItemClick(null, i, i);
			Intent opened = started(home);
			assertEquals(menu[i].getName(), opened.getComponent().getClassName());
			// Each pick starts exactly one screen.
			assertTrue(shadowOf(home).getNextStartedActivity() == null);
			if (menu[i] == KSAboutActivity.class) {
				// the app's own About page offers the invite code
				KSAboutActivity about = Robolectric.buildActivity(KSAboutActivity.class, opened).setup().get();
				assertEquals(View.VISIBLE, about.findViewById(R.id.ksapp_partner_layout).getVisibility());
			}
		}
	}

	@Test
	public void theDocumentaryPageShowsInfoEpisodesPagesAndCountsOneVote() throws Exception {
		// Twenty publish calls for 102 are made before the page opens. The page then shows 20 rows
		// at first and more after scrolling.
		for (int i = 0; i < 20; i++) {
			StringUtil.getStringFromURL("http://web.example/admin/publish.jsp?id=102");
		}
		Intent intent = new Intent(app, MovieAssetActivity.class).putExtra("assetKey", "102_0").putExtra("assetType", "16");
		MovieAssetActivity page = Robolectric.buildActivity(MovieAssetActivity.class, intent).setup().get();
		rows(page, 20);
		assertEquals("故宫", text(page, R.id.assetName));
		assertEquals("导演：周兵", text(page, R.id.assetDirector));
		assertEquals("年代：2005", text(page, R.id.assetYear));
		assertEquals(app.getString(R.string.novote), text(page, R.id.txtratingNum));
		shadowOf(page.getListView()).performItemClick(0); // the header is no episode
		assertEquals(null, shadowOf(page).getNextStartedActivity());

		// the last loaded episode opens its neighbours, the next one from the next page
		shadowOf(page.getListView()).performItemClick(20);
		EpisodeAssetActivity last = Robolectric.buildActivity(EpisodeAssetActivity.class, started(page)).setup().get();
		String[] loaded = last.getIntent().getStringArrayExtra("assetKeys");
		last.findViewById(R.id.previous_episode).performClick();
		// The previous episode is index 18 of the passed keys.
		assertEquals(loaded[18], started(last).getStringExtra("assetKey"));
		last.findViewById(R.id.next_episode).performClick();
		Intent next = started(last);
		// Next is position 20, and its key sits at index 20 of a key array that now reaches past
		// the first page.
		assertEquals(20, next.getIntExtra("position", 0));
		assertEquals(next.getStringArrayExtra("assetKeys")[20], next.getStringExtra("assetKey"));
		// Drawing the list down to its end starts loading the next page, so the count rises above
		// 20.
		layout(page.getListView());
		final MovieAssetActivity p = page;
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return p.getListAdapter().getCount() > 20;
			}
		});

		// The first vote counts as 100%/1 vote, a second vote is refused as already voted, and a
		// new page for the same asset shows the stored result.
		page.findViewById(R.id.btnlike).performClick();
		waitText(page, R.id.txtratingNum, "100%/1人投票");
		page.findViewById(R.id.btnnolike).performClick();
		waitText(page, R.id.txtratingNum, app.getString(R.string.alreadyvote));
		MovieAssetActivity again = Robolectric.buildActivity(MovieAssetActivity.class, intent).setup().get();
		waitText(again, R.id.txtratingNum, "100%/1人投票");

		// List position 1 is the first episode.
		shadowOf(page.getListView()).performItemClick(1);
		Intent episode = started(page);
		assertEquals(EpisodeAssetActivity.class.getName(), episode.getComponent().getClassName());
		assertTrue(episode.getStringExtra("assetKey").startsWith("102_"));

		// once the whole list has been shown, a refresh loads it again
		Intent small = new Intent(app, MovieAssetActivity.class).putExtra("assetKey", "101_0").putExtra("assetType", "16");
		MovieAssetActivity shown = Robolectric.buildActivity(MovieAssetActivity.class, small).setup().get();
		rows(shown, 3);
		// With all 3 rows shown, selecting the end hides the loading view after 100 ms, and the
		// refresh loads the same 3 rows again.
		shown.getListView().setSelection(3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, shown.findViewById(R.id.listLoading).getVisibility());
		shadowOf(shown).clickMenuItem(R.id.menu_refresh);
		rows(shown, 3);
	}

	@Test
	public void theLastEpisodeDrawnTwiceBeforeTheNextPageLoadsItOnce() throws Exception {
		for (int i = 0; i < 21; i++) {
			StringUtil.getStringFromURL("http://web.example/admin/publish.jsp?id=102");
		}
		Intent intent = new Intent(app, MovieAssetActivity.class).putExtra("assetKey", "102_0").putExtra("assetType", "16");
		final MovieAssetActivity page = Robolectric.buildActivity(MovieAssetActivity.class, intent).setup().get();
		rows(page, 20);
		final ListAdapter episodes = page.getListAdapter();
		// The last row is drawn twice before the next page arrives. Every asset key must be unique
		// afterwards, so the second draw must not append a second copy of the page. The later
		// sleep gives any such extra load time to land.
		episodes.getView(19, null, page.getListView());
		episodes.getView(19, null, page.getListView());
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return episodes.getCount() > 20;
			}
		});
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		Set<String> keys = new HashSet<String>();
		for (int i = 0; i < episodes.getCount(); i++) {
			assertTrue(keys.add(((SimpleVideoAsset) episodes.getItem(i)).getAssetKey()));
		}
	}

	@Test
	public void anEpisodeThatIsNotFoundClosesItsPage() throws Exception {
		Intent intent = new Intent(app, EpisodeAssetActivity.class).putExtra("assetKey", "999_99901").putExtra("assetType", "16");
		EpisodeAssetActivity page = Robolectric.buildActivity(EpisodeAssetActivity.class, intent).setup().get();
		// An unknown key shows the asset_is_null toast and finishes the page.
		assertEquals(app.getString(R.string.asset_is_null), ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
	}

	@Test
	public void theLauncherLoadsTheNextPageAtTheEndOfTheList() throws Exception {
		String latest = InterfaceConstants.LATESTDOCUMENTARYLIST;
		// The page size is cut to 2 through this mutable static URL and restored in finally.
		// Selecting row 1 then loads the third item, "故宫".
		InterfaceConstants.LATESTDOCUMENTARYLIST = latest.replace("rows=20", "rows=2");
		try {
			AssetListActivity home = Robolectric.buildActivity(AssetListActivity.class).setup().get();
			rows(home, 2);
			home.getListView().setSelection(1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			rows(home, 3);
			assertEquals("故宫", home.adapter.getItem(2).getDisplayName());
		} finally {
			InterfaceConstants.LATESTDOCUMENTARYLIST = latest;
		}
	}

	private EpisodeAssetActivity episode(String key) throws Exception {
		Intent intent = new Intent(app, EpisodeAssetActivity.class).putExtra("assetKey", key).putExtra("assetType", "16");
		final EpisodeAssetActivity page = Robolectric.buildActivity(EpisodeAssetActivity.class, intent).setup().get();
		// The page is ready once play URLs exist and the watch button's text contains "[".
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return !page.siteUrls.getPlayUrls().isEmpty() && page.findViewById(R.id.watchnowbutton) != null
						&& ((TextView) page.findViewById(R.id.watchnowbutton)).getText().toString().contains("[");
			}
		});
		return page;
	}

	@Test
	public void theEpisodePageWatchesAndDownloads() throws Exception {
		EpisodeAssetActivity page = episode("101_10101");
		assertEquals("蓝色星球 第1集", text(page, R.id.assetName));
		page.findViewById(R.id.watchnowbutton).performClick();
		Intent player = started(page);
		assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		// The player gets a list of URLs, and the first is site a's mp4.
		ArrayList<String> urls = player.getStringArrayListExtra("urls");
		assertEquals("http://downloads.example/media/sitea/101_10101/1.mp4", urls.get(0));

		page.findViewById(R.id.downloadnowbutton).performClick();
		Intent download = started(page);
		assertEquals(DownloadServiceActivity.class.getName(), download.getComponent().getClassName());
		// The download screen receives the first download URL as refererPage, together with the
		// episode name.
		assertEquals(page.siteUrls.getDownloadUrls().get(0).url, download.getStringExtra("refererPage"));
		assertEquals("蓝色星球 第1集", download.getStringExtra("videoName"));

		// a play address of two parts gives a source each, and the first is watched
		EpisodeAssetActivity twoParts = episode("102_10202");
		assertEquals(2, twoParts.siteUrls.getPlayUrls().size());
		twoParts.findViewById(R.id.watchnowbutton).performClick();
		assertEquals("http://downloads.example/media/sitea/102_10202/1.mp4", started(twoParts).getStringArrayListExtra("urls").get(0));
	}

	@Test
	public void theEpisodeMenuStoresAFavoriteAndPushesToTheSetDevice() throws Exception {
		login("wang", "wang2012");
		EpisodeAssetActivity page = episode("102_10201");
		// No cloud-share machine code is set yet, so the push menu shows push_error_label.
		shadowOf(page).clickMenuItem(R.id.menu_push);
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.push_error_label).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		shadowOf(page).clickMenuItem(R.id.menu_favorite);
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return "收藏成功!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("故宫", UserFavoriteService.getInstance().getFavorites("docapp", app).get(0).getAssetName());

		// the remote-control button pushes to the device bound as push target
		PreferenceSetting.setSharedPreferences(app, app.getString(R.string.remote_control_panel_setting_prefername),
				app.getString(R.string.remote_control_panel_setting_key_machine), "{\"mac\":\"00:1a:2b:3c:4d:5f\",\"manufacturer\":\"Rockchip\",\"modelnum\":\"RK Box\"}");
		page.findViewById(R.id.remoteControlPanel_btn).performClick();
		// A dialog stays up while the push runs, so the test waits for it to close.
		final android.app.Dialog pushing = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(pushing.isShowing());
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return !pushing.isShowing();
			}
		});
		// Each push is recorded as a pair of machine code and URL, and the last one carries the
		// first play URL.
		String[] push = Devices.pushes.get(Devices.pushes.size() - 1);
		assertEquals("2345678901", push[0]);
		assertEquals(page.siteUrls.getPlayUrls().get(0).url, push[1]);

		// Once the cloud-share code matches the stored device, the menu push succeeds and its
		// toast names the device's model.
		PreferenceSetting.setPreferenceManagerValue(app, app.getString(R.string.setting_cloudshare_machinecode_key), "2345678901");
		shadowOf(page).clickMenuItem(R.id.menu_push);
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return "已推送到RK Box".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private SearchActivity search(String query) throws Exception {
		Intent intent = new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		final SearchActivity results = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		// Ends on either a result or the search_none text in the empty view.
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return results.adapter.getCount() > 0 || app.getString(R.string.search_none).equals(text(results, android.R.id.empty));
			}
		});
		return results;
	}

	@Test
	public void searchFindsByNameOrSaysNothingWasFound() throws Exception {
		SearchActivity found = search("舌尖");
		assertEquals(1, found.adapter.getCount());
		assertEquals("舌尖上的中国", found.adapter.getItem(0).getDisplayName());
		SearchActivity none = search("火星");
		assertEquals(0, none.adapter.getCount());
		// A blank query shows search_empty right after setup, with no wait.
		Intent intent = new Intent(app, SearchActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " ");
		SearchActivity empty = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.search_empty), text(empty, android.R.id.empty));
	}

	@Test
	public void theFavoritesPageListsASignedInUsersFavoritesOrAsksToLogIn() throws Exception {
		UserAccountHelper.getInstance().removeAccount(app);
		MyKSActivity anonymous = Robolectric.buildActivity(MyKSActivity.class).setup().get();
		// When logged out, a dialog titled not_login_short appears. Its negative button leaves the
		// same text in the empty view.
		assertEquals(app.getString(R.string.not_login_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(app.getString(R.string.not_login_short), text(anonymous, android.R.id.empty));

		login("zhang", "123456");
		UserFavoriteService.getInstance().addFavorite("docapp", app, new FavoriteAsset(VideoAssetMap.instance().getAsset("101_0", "16", app)));
		final MyKSActivity favorites = Robolectric.buildActivity(MyKSActivity.class).setup().get();
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return favorites.getListAdapter() != null && favorites.getListAdapter().getCount() > 0;
			}
		});
		int row = 0;
		// Favorite rows are compared to the name with equals, so each adapter item is the display
		// string itself.
		while (!"蓝色星球".equals(favorites.getListAdapter().getItem(row))) {
			row++;
		}
		shadowOf(favorites.getListView()).performItemClick(row);
		assertEquals("101_0", started(favorites).getStringExtra("assetKey"));
	}
}
