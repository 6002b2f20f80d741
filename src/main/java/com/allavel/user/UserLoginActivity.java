/*
 * Acts as both the login form and the account page, and show switches between them on every resume
 * and after each login or logout. Login posts the trimmed user name and the password to the server
 * off the UI thread and expects a JSON reply with status 0. On success the account is saved, in
 * shared preferences when the account helper refuses it. The activity then either starts the class
 * named in callBackActivity and finishes, or shows the account page. Logout clears both stores.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.message.UserFriendListActivity;
import com.allavel.user.message.UserMessageListActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录: 用户名与密码由服务器验证, 成功后保存账号并返回 callBackActivity. 已登录时为账号
 * 页面: 用户名, 消息, 好友, 微博绑定, 退出登录.
 */
public class UserLoginActivity extends Activity {

	private static final String TAG = "UserLoginActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);
		// UserService is initialized with this context before show asks it for the login state.
		UserService.getInstance().init(this);

		((Button) findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
		((Button) findViewById(R.id.account_messages)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(UserLoginActivity.this, UserMessageListActivity.class));
			}
		});
		((Button) findViewById(R.id.account_friends)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(UserLoginActivity.this, UserFriendListActivity.class));
			}
		});
		((Button) findViewById(R.id.account_bind)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(UserLoginActivity.this, UserForVideoActivity.class));
			}
		});
		((Button) findViewById(R.id.account_logout)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserAccountHelper.getInstance().removeAccount(UserLoginActivity.this);
				// Also clears the preference copy, because login may have saved the credentials
				// there instead of in the account helper.
				getSharedPreferences(UserAccountHelper.PROKEY, 0).edit().remove("username").remove("password").commit();
				show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume keeps the page right after returning from other screens.
		show();
	}

	/**
	 * 没有登录时显示登录表单, 否则显示账号
	 */
	private void show() {
		boolean login = UserService.getInstance().islogin(this);
		findViewById(R.id.login_form).setVisibility(login ? View.GONE : View.VISIBLE);
		findViewById(R.id.account_page).setVisibility(login ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.account_username)).setText(login ? UserService.getInstance().getUsername() : "");
	}

	private void login() {
		final String username = ((EditText) findViewById(R.id.login_username)).getText().toString().trim();
		final String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
		// Blank fields are rejected before any request. A password made of spaces passes, since
		// only the user name is trimmed.
		if (username.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg(getString(R.string.login_ing));
		asynchronous.asyncProcess(new AsyncProcess() {
			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("username", username);
				params.put("password", password);
				// The reply body must be a JSON object; anything else throws inside the worker.
				setCallbackParameter("result", new JSONObject(StringUtil.getStringURLtoPost(BaseInterfaceConstants.USERLOGINURL, params)));
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter, Message msg) {
				JSONObject result = (JSONObject) outputparameter.get("result");
				// A missing status reads as -1, so only an explicit 0 counts as success. The
				// server's message is shown if present; a reply of {"status":2} with no message
				// shows the login_failed string.
				if (result.optInt("status", -1) != 0) {
					Toast.makeText(UserLoginActivity.this, result.optString("message", getString(R.string.login_failed)), Toast.LENGTH_SHORT).show();
					return;
				}
				// When addAccount returns false, the credentials are kept in shared preferences
				// under username and password.
				if (!UserAccountHelper.getInstance().addAccount(username, password, 1, UserLoginActivity.this)) {
					getSharedPreferences(UserAccountHelper.PROKEY, 0).edit().putString("username", username).putString("password", password).commit();
				}
				String callBackActivity = getIntent().getStringExtra("callBackActivity");
				if (callBackActivity != null) {
					Intent intent = new Intent();
					// setClassName with a context resolves the name inside this app's package, so
					// the extra must be a fully qualified class name.
					intent.setClassName(UserLoginActivity.this, callBackActivity);
					startActivity(intent);
					// finish removes the login screen so Back does not return to it.
					finish();
				} else {
					// With no caller to return to, the same screen switches to the account page.
					show();
				}
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception e, Message msg) {
				Toast.makeText(UserLoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
	}
}
