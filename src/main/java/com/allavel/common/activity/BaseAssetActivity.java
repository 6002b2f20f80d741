/*
 * Base activity that looks up a video asset from intent extras, attaches an optional
 * remote-control button listener and pushes a play URL to a user's machine. push first runs
 * checkUserLogin, which sets currUsername and toUsername, and shows a login dialog if no user name
 * is found. Otherwise it builds a PushContent, reads the push type and a machine JSON string from
 * preferences, and fills a loading message. It then runs an Asynchronous job: process fills the
 * push URL template and parses the server reply, and the callback and exception handlers show an
 * error toast on failure.
 */
package com.allavel.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.allavel.CloudShare.DataInterfaceService;
import com.allavel.CloudShare.MachineInfo;
import com.allavel.CloudShare.PushContent;
import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.SiteUrls;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.UserService;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.account.UserInfo;

import java.util.List;
import java.util.Map;

public class BaseAssetActivity extends Activity {
	private Context _context = null;
	private VideoAsset asset = null;
	private String currUsername = null;
	private String toUsername = null;
	private List<MachineInfo> machineInfoList = null;
	private String TAG = "BaseAssetActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this._context = this;
		
		// The asset is fetched by the "assetKey" and "assetType" extras, so a caller that omits
		// them passes nulls to the lookup.
		this.asset = VideoAssetMap.instance().getAsset(
				getIntent().getStringExtra("assetKey"), 
				getIntent().getStringExtra("assetType"),
				getApplication());		
	
		final Button remoteControlPanel_btn = (Button) findViewById(R.id.remoteControlPanel_btn);
		
		// The null check lets a layout without this button, or a call made before any content view
		// is set, skip the listener.
		if (remoteControlPanel_btn != null) {
			remoteControlPanel_btn.setOnClickListener(remoteControlPanelListener);
		}
	}
	
	/**
	 * Prefers the account from UserAccountHelper and falls back to "username" in the preferences
	 * file, defaulting to "". It returns false for null, blank or the literal text "null"; for
	 * example, a stored " " trims to length 0 and yields false. It also sets both user-name fields
	 * to the same value, which push later puts into the message and URL.
	 */
	private boolean checkUserLogin() {
		UserAccountHelper userAccountHelper = UserAccountHelper
			.getInstance();

		userAccountHelper.init(_context);

		UserInfo userInfo = userAccountHelper.getAccount(_context);

		SharedPreferences settings = _context.getSharedPreferences(
						"KuaiShouUserService", 0);

		if (userInfo == null) {
			currUsername = settings.getString("username", "");
		} else {
			currUsername = userInfo.getUsername();
		}

		toUsername = currUsername;

		boolean canSendTip = true;
		if (currUsername == null || currUsername.trim().length() == 0
				|| "null".equals(currUsername)) {
			canSendTip = false;
		}

		return canSendTip;
	}

	/**
	 * The positive button only starts login and does not resume the push; the negative button
	 * closes this activity.
	 */
	private void alertDialog4nologin() {
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.del)
				.setTitle(getString(R.string.str_please_login))
				.setPositiveButton(R.string.str_login,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UserService userService = UserService
										.getInstance();

								userService.login(_context);
							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								BaseAssetActivity.this.finish();
							}
						}).create();
		dlg.show();
	}
	
	// 遥控器按钮的点击监听，默认不做任何处理
	public View.OnClickListener remoteControlPanelListener = new View.OnClickListener() {
		public void onClick(View v) {

			return;
		}
	};
	

	
	// 将当前资源通过云分享的形式推送出去
		public void push(final VideoAsset videoAsset, final SiteUrls.SiteUrl siteUrl) {
			if (!checkUserLogin()) {
				alertDialog4nologin();
				return;
			}
			
			final PushContent pushContent = new PushContent();
			pushContent.setVideoName(videoAsset
					.getDisplayName((Application) _context.getApplicationContext()));
			pushContent.setPlayUrl(siteUrl.url);
			pushContent.setVideoType(siteUrl.urlType); // 视频类型
			// The push type defaults to 2 when no preference is stored.
			pushContent.setType(PreferenceSetting.getSharedPreferences(
					getApplication(),
					getString(R.string.remote_control_panel_setting_prefername),
					getString(R.string.remote_control_panel_setting_key_pushtype),
					2));

			String localMachineString = PreferenceSetting.getSharedPreferences(
					getApplication(),
					getString(R.string.remote_control_panel_setting_prefername),
					getString(R.string.remote_control_panel_setting_key_machine));

			// machineInfo may be null, and then both the loading message and the URL get an empty
			// model and mac.
			final MachineInfo machineInfo = DataInterfaceService
					.convertJson2MachineInfo(localMachineString);

			Asynchronous asynchronous = new Asynchronous(_context);

			String loadInfo = getString(R.string.wait4push_label);
			// Fills the {username}, {modelnum} and {videoname} placeholders of the loading text.
			loadInfo = StringUtil.replace(loadInfo, "{username}", toUsername);

			if (machineInfo != null) {
				loadInfo = StringUtil.replace(loadInfo, "{modelnum}",
						machineInfo.getModel());
			} else {
				loadInfo = StringUtil.replace(loadInfo, "{modelnum}", "");
			}

			loadInfo = StringUtil.replace(loadInfo, "{videoname}",
					pushContent.getVideoName());

			asynchronous.setLoadingMsg(loadInfo);

			asynchronous.asyncProcess(new AsyncProcess() {
				@Override
				public int process(Context _context, Map<String, Object> inputparameter)
					throws Exception {
					// Only the play URL and the video name are URL-encoded; the user names, type
					// values and mac go in as they are.
					String push_url = BaseInterfaceConstants.PUSH_URL;
					push_url = StringUtil.replace(push_url, "{fromusername}",
							currUsername);
					push_url = StringUtil.replace(push_url, "{username}", toUsername);
					push_url = StringUtil.replace(push_url, "{playurl}",
							StringUtil.urlEncode(pushContent.getPlayUrl()));
					push_url = StringUtil.replace(push_url, "{videoname}",
							StringUtil.urlEncode(pushContent.getVideoName()));
					push_url = StringUtil.replace(push_url, "{videotype}",
							String.valueOf(pushContent.getVideoType()));
					push_url = StringUtil.replace(push_url, "{type}",
							String.valueOf(pushContent.getType()));

					if (machineInfo != null) {
						push_url = StringUtil.replace(push_url, "{mac}",
								machineInfo.getMac());
					} else {
						push_url = StringUtil.replace(push_url, "{mac}", "");
					}
					Log.v(TAG, "push_url = " + push_url);
					
					// The reply is trimmed and parsed as an integer, so a non-numeric reply throws
					// from process instead of setting "result".
					setCallbackParameter(
							"result",
							Integer.valueOf(
									StringUtil.getStringFromURL(
											push_url).trim()).intValue());

					return 0;
				}
			});

			asynchronous.asyncCallback(new AsyncCallback() {
				@Override
				public void callback(Context _context,
						Map<String, Object> outputparameter, Message m) {
					// Reply 0 is silent, 1 shows the error toast, and any other value is ignored.
					int result = (Integer) outputparameter.get("result");

					switch (result) {
					case 0:
						break;
					case 1:
						// Duration 1 matches Toast.LENGTH_LONG.
						Toast.makeText(_context,
								BaseAssetActivity.this.getString(R.string.push_error_label), 1)
								.show();
						break;
					}
				}
			});

			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
				@Override
				public void handle(Context _context, Exception e, Message m) {
					Toast.makeText(_context, BaseAssetActivity.this.getString(R.string.push_error_label),
							1).show();
				}
			});

			// The process step, callback and exception handler are all registered before start.
			asynchronous.start();
		}
}
