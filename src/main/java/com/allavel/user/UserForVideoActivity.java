/*
 * Binds and unbinds the user's Sina and QQ microblog accounts. Each button checks the share list
 * through bound: a bound account is removed at once, otherwise the bind flow starts. Network work
 * goes through run, which shows a binding message and a failure toast. Sina binds by logging in
 * with the typed user name and password. QQ takes two steps: authorizeQQ fetches an authorization
 * URL and reveals the verify panel, then bindQQ exchanges the typed verifier for an access token.
 * show refreshes the labels after every change.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.share.QQWeiboService;
import com.allavel.user.share.SinaWeiboBasicService;

import java.util.Map;

/**
 * 绑定与解除微博账号: 新浪微博以用户名与密码登录; 腾讯微博打开授权地址, 用户输入授权码后
 * 取得 token. 绑定的账号加入用户的分享列表.
 */
public class UserForVideoActivity extends Activity {

	private static final String TAG = "UserForVideoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_for_video);
		// UserService is initialized with this context before show reads its share list.
		UserService.getInstance().init(this);
		((Button) findViewById(R.id.sina_bind)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bound(UserService.SHARE_SINA) != null) {
					UserService.getInstance().unbindShare(UserService.SHARE_SINA);
					show();
				} else {
					bindSina();
				}
			}
		});
		((Button) findViewById(R.id.qq_authorize)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bound(UserService.SHARE_QQ) != null) {
					UserService.getInstance().unbindShare(UserService.SHARE_QQ);
					show();
				} else {
					authorizeQQ();
				}
			}
		});
		((Button) findViewById(R.id.qq_bind)).setOnClickListener(new View.OnClickListener() {
			// Relies on the state that authorizeQQ left in the QQWeiboService obtained through
			// getInstance.
			public void onClick(View v) {
				bindQQ();
			}
		});
		show();
	}

	/**
	 * Returns the first share entry of the given type, or null when the list is null or has no
	 * entry of that type.
	 */
	private ShareObject bound(int sharetype) {
		if (UserService.getInstance().getShareList() != null) {
			for (ShareObject so : UserService.getInstance().getShareList()) {
				if (so.getSharetype() == sharetype) {
					return so;
				}
			}
		}
		return null;
	}

	private void show() {
		ShareObject sina = bound(UserService.SHARE_SINA);
		ShareObject qq = bound(UserService.SHARE_QQ);
		((TextView) findViewById(R.id.sina_status)).setText(sina == null ? getString(R.string.weibo_unbound) : sina.getSharename());
		((TextView) findViewById(R.id.qq_status)).setText(qq == null ? getString(R.string.weibo_unbound) : qq.getSharename());
		((Button) findViewById(R.id.sina_bind)).setText(sina == null ? R.string.weibo_bind : R.string.weibo_unbind);
		((Button) findViewById(R.id.qq_authorize)).setText(qq == null ? R.string.weibo_bind : R.string.weibo_unbind);
		// Hides the QQ verification panel on every refresh, so after a bind or unbind the user has
		// to start authorization again.
		findViewById(R.id.qq_verify).setVisibility(View.GONE);
	}

	/**
	 * All bind flows share this runner, so every exception shows the same bind-failed toast.
	 */
	private void run(AsyncProcess process, AsyncCallback callback) {
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg(getString(R.string.weibo_binding));
		asynchronous.asyncProcess(process);
		asynchronous.asyncCallback(callback);
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception e, Message msg) {
				Toast.makeText(UserForVideoActivity.this, R.string.weibo_bind_failed, Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
	}

	private void bindSina() {
		// The user name is trimmed; the password is kept exactly as typed.
		final String username = ((EditText) findViewById(R.id.sina_username)).getText().toString().trim();
		final String password = ((EditText) findViewById(R.id.sina_password)).getText().toString();
		run(new AsyncProcess() {
			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				setCallbackParameter("userId", SinaWeiboBasicService.getInstance().login(username, password));
				return 0;
			}
		}, new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter, Message msg) {
				// A null user id from login counts as a failed bind and shows the same toast as an
				// exception.
				if (outputparameter.get("userId") == null) {
					Toast.makeText(UserForVideoActivity.this, R.string.weibo_bind_failed, Toast.LENGTH_SHORT).show();
				} else {
					// The user name fills both the display-name and login-name slots, with the
					// password as the credential.
					UserService.getInstance().bindShare(new ShareObject(UserService.SHARE_SINA, username, username, password));
				}
				show();
			}
		});
	}

	private void authorizeQQ() {
		// bindQQ later gets the service through getInstance in the same way and exchanges the
		// verifier on it.
		final QQWeiboService qq = (QQWeiboService) QQWeiboService.getInstance();
		run(new AsyncProcess() {
			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				// The consumer key and secret are set before each request-token call.
				qq.init(BaseInterfaceConstants.QQCUSTOMKEY, BaseInterfaceConstants.QQCUSTOMSECRECT);
				setCallbackParameter("url", qq.getRequestToken());
				return 0;
			}
		}, new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter, Message msg) {
				// Reveals the panel where the user opens the URL and types the verifier.
				findViewById(R.id.qq_verify).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.qq_url)).setText((String) outputparameter.get("url"));
			}
		});
	}

	private void bindQQ() {
		final QQWeiboService qq = (QQWeiboService) QQWeiboService.getInstance();
		// Trimmed so stray spaces around a pasted verifier are dropped.
		final String verifier = ((EditText) findViewById(R.id.qq_verifier)).getText().toString().trim();
		run(new AsyncProcess() {
			@Override
			public int process(Context context, Map<String, Object> inputparameter) throws Exception {
				qq.getAccessToken(verifier);
				setCallbackParameter("userId", qq.getUserId());
				return 0;
			}
		}, new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter, Message msg) {
				String userId = (String) outputparameter.get("userId");
				// Binding needs both a user id and an access token; if either is missing, the
				// failure toast shows.
				if (userId == null || qq.getAccess_token() == null) {
					Toast.makeText(UserForVideoActivity.this, R.string.weibo_bind_failed, Toast.LENGTH_SHORT).show();
				} else {
					// For QQ the display name is the user id, and the token and secret take the
					// user-name and password slots.
					UserService.getInstance().bindShare(new ShareObject(UserService.SHARE_QQ, userId, qq.getAccess_token(), qq.getAccess_token_secret()));
				}
				show();
			}
		});
	}
}
