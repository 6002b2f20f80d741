/*
 * Stores the user's account in AccountManager under ACCOUNT_TYPE and keeps only one: addAccount
 * removes any existing account before adding, getAccount reads the first one found and
 * removeAccount deletes it. getIBinder gives the authenticator that the system binds to, and each
 * of its callbacks returns null.
 */
package com.allavel.user.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * 用户账号保存在系统的 AccountManager 中, 本程序的类型只有一个账号
 */
public class UserAccountImpl implements UserAccountInterface {

	public static final String ACCOUNT_TYPE = "com.allavel.docapp.account";

	/**
	 * Returns the first account of this type, or null when there is none.
	 */
	private static Account find(AccountManager am) {
		Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
		return accounts.length == 0 ? null : accounts[0];
	}

	public boolean addAccount(String account, String password, int versionType, Context context) {
		// Clears any existing account first, so only one is kept; whether the removal worked is
		// not checked.
		removeAccount(context);
		Bundle userdata = new Bundle();
		// Stored as text, for example 3 becomes "3".
		userdata.putString("versionType", String.valueOf(versionType));
		// Returns AccountManager's result, so a refused add gives false.
		return AccountManager.get(context).addAccountExplicitly(new Account(account, ACCOUNT_TYPE), password, userdata);
	}

	public UserInfo getAccount(Context context) {
		AccountManager am = AccountManager.get(context);
		Account account = find(am);
		if (account == null) {
			return null;
		}
		UserInfo info = new UserInfo();
		info.setUsername(account.name);
		info.setPassword(am.getPassword(account));
		// The share type is always "0" here.
		info.setShareType("0");
		return info;
	}

	public boolean removeAccount(Context context) {
		AccountManager am = AccountManager.get(context);
		Account account = find(am);
		// Gives false both when there is no account and when AccountManager does not remove it.
		return account != null && am.removeAccountExplicitly(account);
	}

	/**
	 * 账号类型的验证器: 账号只由本程序登录时加入, 其他请求不提供
	 */
	public IBinder getIBinder(Service service, Intent intent) {
		return new AbstractAccountAuthenticator(service) {
			public Bundle editProperties(AccountAuthenticatorResponse r, String accountType) {
				return null;
			}

			public Bundle addAccount(AccountAuthenticatorResponse r, String accountType, String authTokenType, String[] features, Bundle options) {
				return null;
			}

			public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle options) {
				return null;
			}

			public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String authTokenType, Bundle options) {
				return null;
			}

			public String getAuthTokenLabel(String authTokenType) {
				return null;
			}

			public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String authTokenType, Bundle options) {
				return null;
			}

			public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] features) {
				return null;
			}
		}.getIBinder();
	}
}
