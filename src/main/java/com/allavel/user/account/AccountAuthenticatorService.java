/*
 * Hands the system the binder of the account authenticator, after giving UserAccountHelper this
 * service as its context.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 向系统提供本程序账号类型的验证器
 */
public class AccountAuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		UserAccountHelper helper = UserAccountHelper.getInstance();
		helper.init(this);
		return helper.getIBinder(this, intent);
	}
}
