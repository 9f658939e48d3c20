package com.obrovio.core.globals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obrovio.core.R;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.DatabaseManager;

/**
 * The app's shared state: the local database and the settings, which are read from the default
 * SharedPreferences when used, with their defaults in res/values.
 */
public class Global {

    private static Context mContext;
    private static DatabaseManager mDatabaseManager;

    public static void initialize(Context context) {
        mContext = context.getApplicationContext();
        mDatabaseManager = new DatabaseManager(mContext);
    }

    public static DatabaseManager getDatabaseManager(Context context) {
        if (mDatabaseManager == null) {
            initialize(context);
        }
        return mDatabaseManager;
    }

    public static DatabaseManager getDatabaseManager() {
        return mDatabaseManager;
    }

    public static String getServerUrl() {
        return getSetting("server_url", R.string.default_server_url);
    }

    /**
     * Sign-in is not part of the app: the setting names the current user.
     */
    public static UserContract getCurrentUser() {
        return new UserContract(getSetting("current_user", R.string.default_current_user), null, null);
    }

    private static String getSetting(String key, int defaultId) {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, mContext.getString(defaultId));
    }
}
