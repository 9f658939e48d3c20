/*
 * Loads the English texts from assets into one static Properties table, which getText then reads
 * by key.
 */
package com.obrovio.core.managers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * The app's texts, from the language file in assets.
 */
public class LanguageManager {

    private static Properties mTexts = new Properties();

    public static void initialize(Context context) {
        try {
            // The file is read as UTF-8, because Properties.load from a raw stream assumes
            // ISO-8859-1. A missing file stops initialization with IllegalStateException.
            Reader reader = new InputStreamReader(context.getAssets().open("languages/en.properties"), "UTF-8");
            mTexts.load(reader);
            reader.close();
        }
        catch (IOException e) {
            throw new IllegalStateException("No language file", e);
        }
    }

    /**
     * Returns null for a key that is not in the file.
     */
    public static String getText(String key) {
        return mTexts.getProperty(key);
    }

    public static String getDateTimeMask() {
        return getText("DateTimeMask");
    }
}
