/*
 * One private SharedPreferences file holds the app's string settings. The application opens it in
 * onCreate, and MyPreference reads and writes it.
 */
package com.commonlib.other

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/**
 * The manifest's application: it hands MyPreference its context before any screen starts.
 */
class CommonApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MyPreference.preferences = getSharedPreferences("MyPreference", Context.MODE_PRIVATE)
    }
}

object MyPreference {
    /**
     * This is lateinit, so any read or write before CommonApplication.onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var preferences: SharedPreferences

    fun getAppPrefString(key: String, default: String = ""): String {
        return preferences.getString(key, default) ?: default
    }

    fun writeSharedPreferences(key: String, value: String) {
        // apply() updates memory at once and writes to disk in the background, so a later
        // getAppPrefString sees the value straight away.
        preferences.edit().putString(key, value).apply()
    }
}
