/*
 * Keeps one shared instance that either hands account work to a UserAccountInterface
 * implementation or falls back to local storage. init reads a boolean string resource and probes
 * for android.accounts.AccountManager. If the class is found, load creates a UserAccountImpl. Each
 * public method delegates only when sdk is above 4, the implementation exists and the resource
 * flag is true. Otherwise getAccount reads stored credentials, add and remove return false, and
 * getIBinder returns null. init must therefore run before delegation can happen.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.allavel.R;

public class UserAccountHelper {

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static UserAccountHelper ourInstance = new UserAccountHelper();

    /**
     * Starts above 4, so only init can lower it. Since userAccountInterface stays null until load
     * runs, calls made before init still take the fallback paths.
     */
    int sdk = 5;

    private UserAccountInterface userAccountInterface;

    /**
     * Replaced in init by Boolean.parseBoolean, which gives false for any text other than "true"
     * (ignoring case).
     */
    private boolean isneedUserAccount = true;

    public static final String PROKEY = "KuaiShouUserService";
    private Context context;

    public static UserAccountHelper getInstance() {
        return ourInstance;
    }

    private UserAccountHelper() {

    }

    /**
     * Only the first non-null context is kept. Later calls reuse it but still reread the flag and
     * repeat the probe. A null first argument makes the getString call throw.
     */
    public void init(Context content) {

        if (context == null) {
            context = content;
        }

        String str_isneedUserAccount = context.getString(R.string.isNeedUserAccount);
        isneedUserAccount = Boolean.parseBoolean(str_isneedUserAccount);

        try {

            // Class.forName throws rather than returning null, so a missing class is handled in
            // the catch below, not in the else branch.
            Class accountManagerClass = Class.forName("android.accounts.AccountManager");
            if (accountManagerClass != null) {
                sdk = 5;
            } else {
                sdk = 4;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            sdk = 4;
        }

        if (sdk > 4) {
            load();
        }

    }

    private void load() {
        // Guards against creating a second implementation when init is called again.
        if (userAccountInterface == null) {
            userAccountInterface = new UserAccountImpl();
        }

    }

    /**
     * 获取账号信息
     */
    public UserInfo getAccount(Context context) {
        UserInfo ui = null;
        if (sdk > 4 && userAccountInterface != null && isneedUserAccount) {
            ui = userAccountInterface.getAccount(context);

        } else {

            // In the fallback, both username and password must be non-blank after trimming, or
            // null is returned. For example, "bob" with password "  " gives null. usersharetype
            // defaults to "0".
            String username = "", password = "", usersharetype = "0";
            SharedPreferences settings = context.getSharedPreferences(PROKEY, 0);
            username = settings.getString("username", "");
            password = settings.getString("password", "");
            usersharetype = settings.getString("usersharetype", "0");

            if (username != null && username.trim().length() > 0 && password != null && password.trim().length() > 0) {
                ui = new UserInfo();
                ui.setUsername(username);
                ui.setShareType(usersharetype);
                ui.setPassword(password);
            }

        }

        return ui;
    }

    /**
     * Nothing is stored on the fallback path; the caller just gets false.
     */
    public boolean addAccount(String account, String password, int versionType, Context context) {

        if (sdk > 4 && userAccountInterface != null && isneedUserAccount) {

            return userAccountInterface.addAccount(account, password, versionType, context);
        }
        return false;

    }

    public boolean removeAccount(Context context) {
        if (sdk > 4 && userAccountInterface != null && isneedUserAccount) {
            return userAccountInterface.removeAccount(context);
        }
        return false;
    }
    public IBinder getIBinder(Service service, Intent intent)
    {
        if (sdk > 4 && userAccountInterface != null && isneedUserAccount) {
            return userAccountInterface.getIBinder(service, intent);
        }
        return null;
    }

}
