package com.my.fakeinstapost

import android.app.Application
import android.content.Context

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set only here, so instance() throws if it is called before the application object is
        // created.
        application = this
    }

    companion object {
        private lateinit var application: MyApplication

        /**
         * The application context, for code that has no activity at hand.
         */
        fun instance(): Context = application
    }
}
