/*
 * Checks PreferenceSettingActivity and CloudShareManagerActivity against the backend. Each
 * settings test changes a preference and compares the summary shown with the value
 * PreferenceSetting reads back. The device tests add, remove and select machine codes through
 * dialogs. They then hand the device screen's result to the settings screen by calling
 * onActivityResult directly, because the two activities are built separately. Static URLs changed
 * by a test are put back in finally blocks.
 */
package com.allavel.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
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
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import backend.BackendServer;

import com.allavel.CloudShare.CloudShareManagerActivity;
import com.allavel.R;
import com.allavel.Wait;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;
import com.allavel.docapp.InterfaceConstants;
import com.allavel.user.UserService;
import com.allavel.user.account.UserAccountHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		UserService.getInstance().init(app);
	}

	/**
	 * Returns only after the service entrance preference has non-null entries; tests that read the
	 * entrance summary or entries rely on this.
	 */
	private PreferenceSettingActivity openSettings() throws Exception {
		final PreferenceSettingActivity settings = Robolectric.buildActivity(PreferenceSettingActivity.class).setup().get();
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return list(settings, R.string.setting_service_entrance_key).getEntries() != null;
			}
		});
		return settings;
	}

	/**
	 * Looks a preference up by the string resource holding its key and casts it; a preference of
	 * another type throws ClassCastException, and a missing one gives null.
	 */
	private ListPreference list(PreferenceSettingActivity settings, int key) {
		return (ListPreference) settings.findPreference(app.getString(key));
	}

	@Test
	public void storesEachPreferenceAndShowsItsSummary() throws Exception {
		PreferenceSettingActivity settings = openSettings();

		ListPreference dir = list(settings, R.string.setting_download_dir_key);
		// onPreferenceChange must accept the new directory; the media directory is then that path
		// plus "/" plus the kuaishou_downloadDir string.
		assertTrue(settings.onPreferenceChange(dir, "/storage/card"));
		assertEquals("/storage/card", dir.getSummary());
		assertEquals("/storage/card/" + app.getString(R.string.kuaishou_downloadDir), PreferenceSetting.getMediaFileDir());
		// A freshly opened screen shows the stored directory with a trailing slash, unlike the
		// summary set right after the change.
		assertEquals("/storage/card/", list(openSettings(), R.string.setting_download_dir_key).getSummary());

		ListPreference tasks = list(settings, R.string.setting_download_activetask_key);
		// Three active tasks is the value before any change; setValue alone must update both the
		// summary and what getMaxActiveTaskCount reads.
		assertEquals("3", tasks.getSummary());
		tasks.setValue("2");
		assertEquals("2", tasks.getSummary());
		assertEquals(2, PreferenceSetting.getMaxActiveTaskCount(app));

		ListPreference entrance = list(settings, R.string.setting_service_entrance_key);
		// The summary shows the entry label, not the stored host; choosing the second host
		// switches the label to the backup line.
		assertEquals("主线路", entrance.getSummary());
		entrance.setValue("service2.videohost.example");
		assertEquals("备用线路", entrance.getSummary());
		assertEquals("service2.videohost.example", PreferenceSetting.getServiceEntrance(app));

		ListPreference priority = list(settings, R.string.setting_systemconfig_priority_key);
		priority.setValue("1");
		assertEquals("流畅优先", priority.getSummary());
		assertEquals("1", PreferenceSetting.getSystemconfigPriority(app));

		((CheckBoxPreference) settings.findPreference(app.getString(R.string.setting_lowbitrate_model_key))).setChecked(true);
		assertTrue(PreferenceSetting.getLowbitrateModel(app));
		// Turning on low bitrate mode must also raise the setting_change_tip toast.
		assertEquals(app.getString(R.string.setting_change_tip), ShadowToast.getTextOfLatestToast());
		((CheckBoxPreference) settings.findPreference(app.getString(R.string.setting_videoplayer_fullscreen_key))).setChecked(true);
		assertTrue(PreferenceSetting.getVideoplayerFullscreen(app));
		// Full-screen playback is also mirrored into the video progress preferences file under
		// video_fullscreen_attr.
		assertTrue(app.getSharedPreferences(app.getString(R.string.video_progress_settings), 0).getBoolean(app.getString(R.string.video_fullscreen_attr), false));
		((CheckBoxPreference) settings.findPreference(app.getString(R.string.setting_download_wifi_key))).setChecked(true);
		assertTrue(PreferenceSetting.getDownloadByWifi(app));
	}

	@Test
	public void aSavedConfigWithoutServicesLeavesTheEntranceUnset() throws Exception {
		String online = InterfaceConstants.SITECONFIGURL;
		// Points the site config URL at a missing file, so the SystemConfigs.xml written to the
		// files directory is the config left; "<config/>" has no services, so the entrance list
		// must have no entries and no value.
		InterfaceConstants.SITECONFIGURL = "http://config.example/missing.xml";
		try {
			FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "SystemConfigs.xml"));
			out.write("<config/>".getBytes("UTF-8"));
			out.close();
			ListPreference entrance = list(openSettings(), R.string.setting_service_entrance_key);
			assertEquals(0, entrance.getEntries().length);
			assertEquals(null, entrance.getValue());
		} finally {
			InterfaceConstants.SITECONFIGURL = online;
		}
	}

	private CloudShareManagerActivity openDevices() throws Exception {
		CloudShareManagerActivity devices = Robolectric.buildActivity(CloudShareManagerActivity.class).setup().get();
		// Sleeps 200 ms, then idles the main looper so tasks posted to it run before the list is
		// used.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		return devices;
	}

	private void addDevice(CloudShareManagerActivity devices, String code, final String toast) throws Exception {
		// Clicks the position equal to the adapter count, one past the last device row, and takes
		// the latest dialog, whose view is the EditText for the code.
		devices.getListView().performItemClick(null, devices.getListAdapter().getCount(), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return toast.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void addsBindsAndDeletesCloudDevices() throws Exception {
		UserAccountHelper.getInstance().addAccount("li", "abcdef", 1, app);
		PreferenceSettingActivity settings = openSettings();
		final CloudShareManagerActivity devices = openDevices();
		// The code typed in is derived by genMachineCode; the raw "1234567890" is what
		// getCloudshareMachinecode later returns, while the derived code is what the summary
		// shows.
		String code = StringUtil.genMachineCode("1234567890");
		addDevice(devices, code, "机器码绑定成功");
		addDevice(devices, StringUtil.genMachineCode("2345678901"), "机器码绑定成功");
		// Re-adding the first code must be refused as a duplicate, and a code for an unknown
		// machine must be refused too, leaving two devices.
		addDevice(devices, code, "机器码已存在，请勿重复绑定。");
		addDevice(devices, StringUtil.genMachineCode("9999999999"), "机器码不存在");
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return devices.getListAdapter().getCount() == 2;
			}
		});

		devices.getListView().performItemClick(null, 1, 1);
		// On the second device's options dialog, index 1 removes it; on the remaining device,
		// index 0 selects it and finishes the screen with RESULT_OK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Wait.until(new Callable<Boolean>() {
			public Boolean call() {
				return devices.getListAdapter().getCount() == 1;
			}
		});

		devices.getListView().performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(devices.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		assertEquals("1234567890", PreferenceSetting.getCloudshareMachinecode(app));
		String pushTarget = PreferenceSetting.getSharedPreferences(app, app.getString(R.string.remote_control_panel_setting_prefername),
				app.getString(R.string.remote_control_panel_setting_key_machine));
		// Selecting a device must also store a push target holding its hardware address in the
		// remote control panel preferences.
		assertTrue(pushTarget.contains("00:1a:2b:3c:4d:5e"));
		// The finished device screen's result is not routed to this separately built settings
		// activity, so it is delivered by hand with request code 1.
		settings.onActivityResult(1, Activity.RESULT_OK, null);
		Preference machinecode = settings.findPreference(app.getString(R.string.setting_cloudshare_machinecode_key));
		assertEquals(code, machinecode.getSummary());
	}

	@Test
	public void theDeviceCodeAsksToLogInFirst() throws Exception {
		UserAccountHelper.getInstance().removeAccount(app);
		PreferenceSettingActivity settings = openSettings();
		Preference machinecode = settings.findPreference(app.getString(R.string.setting_cloudshare_machinecode_key));
		// Without an account, tapping the machine code preference must show a not-logged-in
		// dialog; its positive button, once the main looper is idled, must start
		// UserLoginActivity.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), machinecode);
		assertEquals(app.getString(R.string.not_login_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent login = shadowOf(settings).getNextStartedActivity();
		assertEquals("com.allavel.user.UserLoginActivity", login.getComponent().getClassName());
	}
}
