/*
 * Checks that an update download which fails puts the failure text into the update dialog's
 * content view. The local backend is started before the test.
 */
package com.allavel.common;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.widget.TextView;

import backend.BackendServer;

import com.allavel.R;
import com.allavel.Wait;
import com.allavel.ksfamily.KSApp;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
	}

	@Test
	public void aDownloadWithoutALengthShowsTheFailure() throws Exception {
		// lastCheckedTime is a private static field, so it is opened by reflection and set with a
		// null target.
		Field last = UpdateUtil.class.getDeclaredField("lastCheckedTime");
		last.setAccessible(true);
		last.set(null, System.currentTimeMillis()); // no update check now
		// checkUpdate gets a fully set-up activity to show its dialog on.
		UpdateUtil.checkUpdate(Robolectric.buildActivity(Activity.class).setup().get());
		KSApp app = new KSApp();
		app.setAppname("纪录片");
		app.setPackagename("com.allavel.docapp");
		app.setDownloadurl("http://log.example/apps/update.jsp?packageName=none");
		UpdateUtil.downloadAPK(app);
		// The content text changes on another thread once the download ends, so the check polls
		// until it matches.
		final TextView content = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogcontent);
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return "下载更新失败，请检查网络".equals(content.getText().toString());
			}
		});
	}
}
