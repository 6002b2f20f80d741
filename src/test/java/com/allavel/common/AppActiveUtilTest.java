/*
 * Checks AppActiveUtil: the first appActive call activates the app and stores status, a token and
 * the partner. The test then backdates lastVisitTime by two days, clears the LAST_OPEN_TIME
 * preferences and calls again. It waits for a newer visit time, then checks that the token is kept
 * and that the backend counted one use for it.
 */
package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;

import backend.Apps;
import backend.BackendServer;

import com.allavel.Wait;

@RunWith(RobolectricTestRunner.class)
public class AppActiveUtilTest {

	@Test
	public void activatesThenReportsUse() throws Exception {
		BackendServer.start();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// appActive needs the phone-state permission and a package signature, so both are set
		// before the first call.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature("0102") };

		AppActiveUtil.appActive(activity, "p1");
		// Wait.until runs the main looper until the condition holds and fails after 15 s.
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return AppActiveUtil.getActiveInfo(activity) != null;
			}
		});
		JSONObject info = AppActiveUtil.getActiveInfo(activity);
		assertEquals(AppActiveUtil.ACTIVE_STATUS_ACTIVATED, info.getInt("status"));
		// The token is a number in text form and must be above 0.
		assertTrue(Long.parseLong(info.getString("token")) > 0);
		assertEquals("p1", info.getString("partner"));

		// a day later the use endpoint is called and its visit time is stored
		final long old = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
		info.put("lastVisitTime", old);
		String pkg = activity.getPackageName();
		// Writes the backdated JSON back under ACTIVEINFO_KEY in "<package>.activeinfo", where
		// getActiveInfo reads it.
		activity.getSharedPreferences(pkg + ".activeinfo", Context.MODE_PRIVATE).edit()
				.putString(AppActiveUtil.ACTIVEINFO_KEY, info.toString()).commit();
		// Empties that preference file, so the second call starts with no stored last open time.
		activity.getSharedPreferences(pkg + ".LAST_OPEN_TIME", Context.MODE_PRIVATE).edit().clear().commit();
		AppActiveUtil.appActive(activity, "p1");
		Wait.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppActiveUtil.getActiveInfo(activity).getLong("lastVisitTime") > old;
			}
		});
		assertEquals(info.getString("token"), AppActiveUtil.getActiveInfo(activity).getString("token"));
		// Apps.uses counts uses per token; one second call gives 1.
		assertEquals(Integer.valueOf(1), Apps.uses.get(Long.valueOf(info.getString("token"))));
	}
}
