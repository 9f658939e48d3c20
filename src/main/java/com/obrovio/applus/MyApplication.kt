/*
 * Logs process startup, then passes this application object to Init.initialize from the
 * application's onCreate.
 */
package com.obrovio.applus

import android.util.Log

import androidx.multidex.MultiDexApplication

import com.obrovio.core.Init

class MyApplication: MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        Log.d("MyApplication", "onCreate")
        Init.initialize(this)
    }
}
