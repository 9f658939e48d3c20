package com.obrovio.core;

import android.content.Context;

import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;

/**
 * Sets up what the app needs before its first screen: settings and database (Global), texts.
 */
public class Init {

    public static void initialize(Context context) {
        Global.initialize(context);
        LanguageManager.initialize(context);
    }
}
