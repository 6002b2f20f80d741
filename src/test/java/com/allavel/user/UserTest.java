/*
 * Covers login and logout, the account helper, binding two weibo accounts and syncing posts to
 * them, the prompts shown before a video share, favorite update counts and the cloud favorite
 * caches, all against the backend. Most tests first log in through the login screen. Later calls
 * to the UserService, ShareFactory and favorite singletons run after that login. Posts made by a
 * sync are read back from the static post lists of Weibo and T_API, from their last entry. Waits
 * use Wait.until, or runAsync where nothing visible can be polled.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.allavel.R;
import com.allavel.Wait;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAssetMap;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.account.UserInfo;
import com.allavel.user.favorite.CloudFavoritesService;
import com.allavel.user.favorite.UserFavoriteService;

import qq.api.T_API;
import weibo4j.Weibo;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Fills the form and clicks login, then waits until the account page is visible or the latest
	 * toast is no longer the one captured after the click, compared by reference with !=. The
	 * activity is returned either way, so callers assert success or failure themselves.
	 */
	private UserLoginActivity login(String username, String password) throws Exception {
		UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(activity, R.id.login_username, username);
		type(activity, R.id.login_password, password);
		activity.findViewById(R.id.login_button).performClick();
		final String before = ShadowToast.getTextOfLatestToast();
		final Activity a = activity;
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.account_page).getVisibility() == View.VISIBLE
						|| ShadowToast.getTextOfLatestToast() != before;
			}
		});
		return activity;
	}

	/**
	 * Sleeps 200 ms, then calls Wait.until with a condition that is true at once; used after
	 * binding or syncing steps that leave nothing the tests can poll for.
	 */
	private void runAsync() throws Exception {
		Thread.sleep(200);
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
	}

	@Test
	public void logsInWithTheRightPasswordOnlyAndLogsOut() throws Exception {
		UserLoginActivity wrong = login("zhang", "nope");
		// A wrong password must leave the login form visible and the user logged out.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, wrong.findViewById(R.id.login_form).getVisibility());
		assertFalse(UserService.getInstance().islogin(app));

		UserLoginActivity empty = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// Empty fields must be rejected with login_empty, asserted without any wait.
		empty.findViewById(R.id.login_button).performClick();
		assertEquals(app.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());

		UserLoginActivity right = login("zhang", "123456");
		assertEquals("zhang", ((TextView) right.findViewById(R.id.account_username)).getText().toString());
		assertEquals("zhang", UserService.getInstance().getUsername());
		// Logout must both clear the login state and bring back the login form on the same
		// activity.
		right.findViewById(R.id.account_logout).performClick();
		assertFalse(UserService.getInstance().islogin(app));
		assertEquals(View.VISIBLE, right.findViewById(R.id.login_form).getVisibility());
	}

	@Test
	public void loginReturnsToTheCallBackActivity() throws Exception {
		// "callBackActivity" holds a class name; after a successful login the screen must finish
		// and start that class.
		Intent intent = new Intent(app, UserLoginActivity.class).putExtra("callBackActivity", UserForVideoActivity.class.getName());
		UserLoginActivity activity = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
		type(activity, R.id.login_username, "li");
		type(activity, R.id.login_password, "abcdef");
		activity.findViewById(R.id.login_button).performClick();
		final Activity a = activity;
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		assertEquals(UserForVideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountHelperUsesTheAccountManagerOrItsPreferences() throws Exception {
		UserAccountHelper helper = UserAccountHelper.getInstance();
		helper.init(app);
		assertTrue(helper.addAccount("wang", "wang2012", 1, app));
		UserInfo info = helper.getAccount(app);
		assertEquals("wang", info.getUsername());
		assertTrue(helper.removeAccount(app));
		assertNull(helper.getAccount(app));

		// With the private isneedUserAccount flag cleared through reflection, addAccount must fail
		// and getAccount must fall back to the username and password stored in the PROKEY
		// preferences.
		Field flag = UserAccountHelper.class.getDeclaredField("isneedUserAccount");
		flag.setAccessible(true);
		flag.set(helper, false);
		try {
			assertFalse(helper.addAccount("wang", "wang2012", 1, app));
			assertNull(helper.getAccount(app));
			app.getSharedPreferences(UserAccountHelper.PROKEY, 0).edit().putString("username", "wang").putString("password", "p").commit();
			assertEquals("wang", helper.getAccount(app).getUsername());
			// A password of a single space counts as missing, so getAccount returns null even with
			// a username stored.
			app.getSharedPreferences(UserAccountHelper.PROKEY, 0).edit().putString("password", " ").commit();
			assertNull(helper.getAccount(app));
		} finally {
			// Calls init again in finally, whether or not an assertion failed, since the helper is
			// a singleton shared with later tests.
			helper.init(app);
		}
	}

	/**
	 * Logs in as zhang and binds both accounts on one UserForVideoActivity: the first by user name
	 * and password, the second by an authorize step that must show a URL with "oauth_token=", then
	 * the verifier "777"; the status labels must read "zhang_sina" and "qq777".
	 */
	private UserForVideoActivity bindBoth() throws Exception {
		login("zhang", "123456");
		UserForVideoActivity activity = Robolectric.buildActivity(UserForVideoActivity.class).setup().get();
		type(activity, R.id.sina_username, "zhang_sina");
		type(activity, R.id.sina_password, "pw");
		activity.findViewById(R.id.sina_bind).performClick();
		runAsync();
		activity.findViewById(R.id.qq_authorize).performClick();
		runAsync();
		assertTrue(((TextView) activity.findViewById(R.id.qq_url)).getText().toString().contains("oauth_token="));
		type(activity, R.id.qq_verifier, "777");
		activity.findViewById(R.id.qq_bind).performClick();
		runAsync();
		assertEquals("zhang_sina", ((TextView) activity.findViewById(R.id.sina_status)).getText().toString());
		assertEquals("qq777", ((TextView) activity.findViewById(R.id.qq_status)).getText().toString());
		return activity;
	}

	@Test
	public void bindsWeiboAccountsAndSyncsToEach() throws Exception {
		UserForVideoActivity activity = bindBoth();
		assertEquals(2, UserService.getInstance().getShareList().size());

		// Action type 1 is synced: the toast names both targets, the first target's last post is
		// the bare text, and the second's starts with its account name and ends with the bracketed
		// name kuaishoupostertemp.jpg.
		ShareFactory.getInstance().sync("评价了 故宫", 1, activity, "http://download.example/images/102.png");
		runAsync();
		assertEquals("成功同步到新浪微博,腾讯微博", ShadowToast.getTextOfLatestToast());
		assertEquals("评价了 故宫", Weibo.posts.get(Weibo.posts.size() - 1).getText());
		assertTrue(T_API.posts.get(T_API.posts.size() - 1).startsWith("qq777: 评价了 故宫 ["));
		assertTrue(T_API.posts.get(T_API.posts.size() - 1).endsWith("kuaishoupostertemp.jpg]"));

		// after a restart with a QQ token that no longer holds, only Sina is named
		UserService.getInstance().bindShare(new ShareObject(UserService.SHARE_QQ, "腾讯微博", "revoked", "x"));
		// This sync passes no image URL.
		ShareFactory.getInstance().sync("又评价了 故宫", 1, activity, null);
		runAsync();
		assertEquals("成功同步到新浪微博", ShadowToast.getTextOfLatestToast());

		// an action that is not synced sends nothing
		int before = Weibo.posts.size();
		// Action type 3 must leave Weibo.posts unchanged.
		ShareFactory.getInstance().sync("other", 3, activity, null);
		runAsync();
		assertEquals(before, Weibo.posts.size());

		// Starting authorization again must drop that binding, leaving one share target.
		activity.findViewById(R.id.qq_authorize).performClick();
		assertEquals(1, UserService.getInstance().getShareList().size());
	}

	@Test
	public void videoSyncAsksToLogInOrToBind() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With a plain Activity and no login, videoSyncWeibo must ask to log in and pass the given
		// activity name to UserLoginActivity as "callBackActivity".
		UserService.getInstance().init(activity);
		ShareFactory.getInstance().videoSyncWeibo("share", activity, "com.allavel.docapp.AssetListActivity");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有登录 前往登录吗?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("com.allavel.docapp.AssetListActivity", started.getStringExtra("callBackActivity"));

		// Once logged in, the prompt asks to bind instead and leads to UserForVideoActivity.
		login("zhang", "123456");
		ShareFactory.getInstance().videoSyncWeibo("share", activity, null);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没绑定微博 前往绑定吗?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(UserForVideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void favoritesCountEpisodesPublishedSinceTheyWereAdded() throws Exception {
		Activity activity = login("zhang", "123456");
		UserFavoriteService.getInstance().addFavorite("docapp", activity, new FavoriteAsset(VideoAssetMap.instance().getAsset("102_0", "16", app)));
		// The count lives in a one-element array so the anonymous callback can write to it; -2
		// marks a callback that has not run yet, since 0 is a valid result.
		final int[] count = { -2 };
		UserFavoriteService.NavBCallback callback = new UserFavoriteService.NavBCallback() {
			public void taskFinished(int updateCount) {
				count[0] = updateCount;
			}
		};
		Callable<Boolean> done = new Callable<Boolean>() {
			public Boolean call() {
				return count[0] != -2;
			}
		};
		UserFavoriteService.getInstance().checkFavorite("docapp", activity, callback);
		Wait.until(done);
		// Right after adding, no new episodes are counted; publishing asset 102 on the backend
		// must make the next check report 1.
		assertEquals(0, count[0]);
		StringUtil.getStringFromURL("http://web.example/admin/publish.jsp?id=102");
		count[0] = -2;
		UserFavoriteService.getInstance().checkFavorite("docapp", activity, callback);
		Wait.until(done);
		assertEquals(1, count[0]);
	}

	@Test
	public void cloudFavoriteFormsAreCachedInThreePreferenceFiles() throws Exception {
		Activity activity = login("zhang", "123456");
		// saveMusicForm2Share fills three preference files: forms by name with their id and owner,
		// entries by asset id, and each form's entries as JSON objects joined with ";" under the
		// form id.
		CloudFavoritesService.saveMusicForm2Share(activity, app.getPackageName());
		JSONObject form = new JSONObject(app.getSharedPreferences(app.getString(R.string.MUSICFORM_KEY), 0).getString("我的收藏", null));
		assertEquals("1", form.getString("id"));
		assertEquals("zhang", form.getString("usercode"));
		assertTrue(app.getSharedPreferences(app.getString(R.string.MUSICFORM_KEY), 0).contains("美食"));
		JSONObject entry = new JSONObject(app.getSharedPreferences(app.getString(R.string.MUSIC_KEY), 0).getString("102", null));
		assertEquals("故宫", entry.getString("assetname"));
		assertEquals("周兵", entry.getString("singer"));
		// Form "1" must hold two entries, the first with id "101".
		String[] entries = app.getSharedPreferences(app.getString(R.string.MUSIC4FORM_KEY), 0).getString("1", "").split(";");
		assertEquals(2, entries.length);
		assertEquals("101", new JSONObject(entries[0]).getString("id"));
	}
}
