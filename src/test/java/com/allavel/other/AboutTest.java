/*
 * Drives the about page, invite codes, update check and app family list under Robolectric, against
 * a backend started before each test. Tests fetch real tokens from the backend's activation
 * endpoint and turn them into invite codes. One is seeded into shared preferences before
 * KSAboutActivity is opened. Helpers click a view, then hand Wait.until a condition on the latest
 * toast or dialog, so assertions run only once the asynchronous result has surfaced. Static state
 * a test changes, such as the update URL or the last-check time, is reset by that test.
 */
package com.allavel.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.allavel.R;
import com.allavel.Wait;
import com.allavel.common.AppActiveUtil;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.StringUtil;
import com.allavel.common.UpdateUtil;
import com.allavel.ksfamily.KSApp;
import com.allavel.ksfamily.KSFamilyListActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	/**
	 * Requests an activation for the given device id and returns the "token" field of the JSON
	 * reply; a reply without that field makes getString throw JSONException, failing the test.
	 */
	private String activate(String device) throws Exception {
		return new JSONObject(StringUtil.getStringFromURL("http://log.example/apps/active.jsp?packageName=com.allavel.docapp&deviceId=" + device))
				.getString("token");
	}

	/**
	 * Reads the first five characters as a decimal number, writes it in base 32 and appends the
	 * rest unchanged; for "12345abc", 12345 is 12·1024 + 1·32 + 25, giving "c1p" and the code
	 * "c1pabc". A token shorter than five characters, or with a non-digit in that prefix, throws.
	 */
	private static String inviteCode(String token) {
		return Long.toString(Long.valueOf(token.substring(0, 5)), 32) + token.substring(5);
	}

	/**
	 * Builds the app description passed in the "ksAppInfo" extra; version name "1.0" and code 1
	 * are what the "版本: 1.0 (1)" label is checked against.
	 */
	private KSApp ksApp(String name) {
		KSApp ksApp = new KSApp();
		ksApp.setAppname(name);
		ksApp.setAppicon(R.drawable.kstogo);
		ksApp.setVersionname("1.0");
		ksApp.setVersioncode(1);
		ksApp.setDescription("说明");
		ksApp.setDownloadurl("http://download.example/download/DOCAPP.apk");
		return ksApp;
	}

	/**
	 * Types a code, presses the invite button and waits until the latest toast equals the expected
	 * text, so each call both acts and asserts.
	 */
	private void invite(Activity about, String code, final String toast) throws Exception {
		((EditText) about.findViewById(R.id.ksapp_invitecode)).setText(code);
		about.findViewById(R.id.ksapp_invite_btn).performClick();
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void showsTheInviteCodeAndTakesOnlyAnotherUsersCode() throws Exception {
		String mine = activate("about-me");
		String friends = activate("about-friend");
		// Stores this device's activation record under the package name plus ".activeinfo", with
		// status 1 and an empty partner, the state in which the partner section is asserted
		// visible below.
		app.getSharedPreferences(app.getPackageName() + ".activeinfo", Context.MODE_PRIVATE).edit()
				.putString(AppActiveUtil.ACTIVEINFO_KEY, new JSONObject().put("token", mine).put("status", 1).put("partner", "").toString()).commit();
		Intent intent = new Intent(app, KSAboutActivity.class).putExtra("ksAppInfo", ksApp("纪录片"));
		KSAboutActivity about = Robolectric.buildActivity(KSAboutActivity.class, intent).setup().get();
		assertEquals("纪录片", ((TextView) about.findViewById(R.id.ksapp_name)).getText().toString());
		assertEquals("版本: 1.0 (1)", ((TextView) about.findViewById(R.id.ksapp_versionname)).getText().toString());
		assertEquals("我的邀请码: " + inviteCode(mine), ((TextView) about.findViewById(R.id.ksapp_invitecode_label)).getText().toString());

		// The codes go from empty, to the user's own, to another device's; only the last is
		// accepted, and only then is the partner section hidden.
		invite(about, "", "请输入您收到的邀请码");
		invite(about, inviteCode(mine), "邀请码无效");
		assertEquals(View.VISIBLE, about.findViewById(R.id.ksapp_partner_layout).getVisibility());
		invite(about, inviteCode(friends), "邀请成功, 广告已去除");
		assertEquals(View.GONE, about.findViewById(R.id.ksapp_partner_layout).getVisibility());
		// A second instance built from the same intent must also hide the section, so the accepted
		// invite has to outlive the first activity's views.
		KSAboutActivity again = Robolectric.buildActivity(KSAboutActivity.class, intent).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.ksapp_partner_layout).getVisibility());
	}

	/**
	 * String.valueOf turns a missing title into "null", so the condition stays false instead of
	 * throwing until a dialog with the wanted title is the latest one.
	 */
	private AlertDialog dialogTitled(final String title) throws Exception {
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * lastCheckedTime is private and static, so it is set to zero through reflection; otherwise a
	 * check made by an earlier test in the same JVM would carry over.
	 */
	private void checkUpdate(Activity activity) throws Exception {
		Field last = UpdateUtil.class.getDeclaredField("lastCheckedTime");
		last.setAccessible(true);
		last.set(null, 0L);
		UpdateUtil.checkUpdate(activity);
	}

	@Test
	public void theUpdateCheckDownloadsANewerVersionAndHandsItOn() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		checkUpdate(activity);
		AlertDialog asked = dialogTitled("纪录片");
		assertEquals("新增云设备推送, 下载更稳定", shadowOf(asked).getMessage().toString());
		// Inside the wait the started intent is only peeked at, so getNextStartedActivity below
		// still finds and consumes it.
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the install intent points at must be exactly 4096 bytes long.
		assertEquals(4096, new File(install.getData().getPath()).length());
	}

	@Test
	public void withoutANewerVersionTheAnnouncementShows() throws Exception {
		// The update URL is a static field shared by every test; it is swapped for another
		// package's update endpoint, keeping the {partner} and {status} placeholders, and restored
		// in finally even when an assertion fails.
		String url = BaseInterfaceConstants.APPUPDATEURL;
		BaseInterfaceConstants.APPUPDATEURL = "http://log.example/apps/update.jsp?packageName=com.allavel.courseapp&partner={partner}&status={status}";
		try {
			checkUpdate(Robolectric.buildActivity(Activity.class).setup().get());
			AlertDialog announcement = dialogTitled("重要公告");
			assertEquals("服务器将于周日凌晨维护两小时", shadowOf(announcement).getMessage().toString());
		} finally {
			BaseInterfaceConstants.APPUPDATEURL = url;
		}
	}

	@Test
	public void theFamilyListOpensAnAppsAboutPageAndHelpShowsTheApp() throws Exception {
		final KSFamilyListActivity family = Robolectric.buildActivity(KSFamilyListActivity.class).setup().get();
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return family.getListAdapter() != null;
			}
		});
		assertEquals(2, family.getListAdapter().getCount());
		// Clicking the second row (position 1) must start KSAboutActivity with that row's app as
		// the serializable "ksAppInfo" extra.
		family.getListView().performItemClick(null, 1, 1);
		Intent about = shadowOf(family).getNextStartedActivity();
		assertEquals(KSAboutActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("公开课", ((KSApp) about.getSerializableExtra("ksAppInfo")).getAppname());

		Intent intent = new Intent(app, KSHelpActivity.class).putExtra("ksAppInfo", ksApp("纪录片"));
		KSHelpActivity help = Robolectric.buildActivity(KSHelpActivity.class, intent).setup().get();
		assertEquals("纪录片", ((TextView) help.findViewById(R.id.ksapp_name)).getText().toString());
		// isShown also requires every ancestor to be visible, so this checks the name is actually
		// on screen, not just set.
		assertTrue(((TextView) help.findViewById(R.id.ksapp_name)).isShown());
	}
}
