/*
 * Wraps one private SharedPreferences file, named by PREFS_NAME and opened through the application
 * instance, behind static read and write helpers, and holds the key names that other screens
 * share. Writes go through apply, so they return before the disk write, while clearAll uses commit
 * and blocks until it finishes.
 */
package com.belrovio.other

import android.content.Context
import android.content.SharedPreferences
import com.my.fakeinstapost.MyApplication

class MyPreference {
    companion object {
        private const val PREFS_NAME = "myapp"
        const val KEY_PROFILE = "KEY_PROFILE"
        const val KEY_USERNAME = "KEY_USERNAME"
        const val KEY_LOCATION = "KEY_LOCATION"
        const val KEY_SAVED_IMAGE = "KEY_SAVED_IMAGE"
        const val KEY_FIRST_TIME_SLIDER_SHOWN = "KEY_FIRST_TIME_SLIDER_SHOWN"
        const val KEY_IMAGE_PATH = "KEY_IMAGE_PATH"
        const val KEY_IMAGE_MASK_PATH = "KEY_IMAGE_MASK_PATH"
        const val KEY_CAPTION = "KEY_CAPTION"

        const val KEY_COMMENTCOUNT = "KEY_COMMENTCOUNT"
        const val KEY_LIKEDPERSON = "KEY_LIKEDPERSON"
        const val KEY_LIKEDCOUNT = "KEY_LIKEDCOUNT"
        const val KEY_PURCHESED = "KEY_PURCHESED"
        const val KEY_RATING_DIALOG = "KEY_RATING_DIALOG"
        const val KEY_ALL_APPS = "KEY_ALL_APPS"
        const val KEY_IMAGE_ID = "KEY_IMAGE_ID"

        const val KEY_ALL_APPS_TIMESTAMP = "KEY_ALL_APPS_TIMESTAMP"


        /**
         * Looked up again on every call rather than cached, so the application instance must
         * already exist.
         */
        private fun get(): SharedPreferences {
            return MyApplication.instance().getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
            )
        }

        fun writeSharedPreferences(key: String, value: String) {
            val editor = get().edit()
            editor.putString(key, value)
            editor.apply()
        }

        fun writeSharedPreferencesBool(key: String, value: Boolean) {
            get().edit().putBoolean(key, value).apply()
        }

        fun getAppPrefString(
            key: String,
            defaultStr: String = ""
        ): String {
            // A missing key yields defaultStr, which is non-null, so the assertion only fails if a
            // null string was somehow stored.
            return get().getString(key, defaultStr)!!
        }

        fun getAppPrefBool(
            key: String,
            default_value: Boolean
        ): Boolean {
            return get().getBoolean(key, default_value)
        }

        /**
         * Removes every key in this file, including the rating-dialog flag, and waits for the
         * write.
         */
        fun clearAll() {
            val editor = get().edit()
            editor.clear()
            editor.commit()
        }
    }
}
