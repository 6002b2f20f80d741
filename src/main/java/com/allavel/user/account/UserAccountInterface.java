/*
 * Ways of storing the user account: add, read, remove, and supply the authenticator binder for a
 * service.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 保存用户账号的方式
 */
public interface UserAccountInterface {

	boolean addAccount(String account, String password, int versionType, Context context);

	UserInfo getAccount(Context context);

	boolean removeAccount(Context context);

	IBinder getIBinder(Service service, Intent intent);
}
