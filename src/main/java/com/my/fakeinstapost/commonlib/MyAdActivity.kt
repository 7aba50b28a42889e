/*
 * Shows a start screen with a banner ad and a grid of promoted apps, and opens DripIntroActivity
 * when the start button is tapped. onCreate loads the button image at once and defers everything
 * else by 300 ms: background, banner, app list, click listener and the in-app update check. The
 * app list is fetched over the network at most once per 24 hours and cached as JSON in preferences
 * with a timestamp; between fetches the cache is read instead. Apps whose id resolves to an
 * installed package are filtered out before display, and leaving the screen takes two back presses
 * within 2 seconds.
 */
package com.my.fakeinstapost.commonlib

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belrovio.inhousead.AllAppsAdapter
import com.belrovio.network.ApiCall
import com.belrovio.other.ImmersiveAppCompatActivity
import com.belrovio.other.MyPreference
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.my.fakeinstapost.R
import com.my.fakeinstapost.activities.DripIntroActivity
import com.my.fakeinstapost.network.pojo.AllAppsPojo
import eu.dkaratzas.android.inapp.update.Constants
import eu.dkaratzas.android.inapp.update.InAppUpdateManager
import eu.dkaratzas.android.inapp.update.InAppUpdateStatus

class MyAdActivity : ImmersiveAppCompatActivity(), InAppUpdateManager.InAppUpdateHandler {

    /**
     * Set by the first back press and cleared by a runnable posted 2000 ms later; while it is
     * true, the next back press goes to super.
     */
    var doubleBackToExitPressedOnce = false
    /**
     * Stays null until checkUpdate runs on Lollipop or newer, so the safe calls below do nothing
     * on older devices.
     */
    private var inAppUpdateManager: InAppUpdateManager? = null

    fun launchApp() {
        startActivity(Intent(this, DripIntroActivity::class.java))
    }

    fun checkUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The built manager is kept in the field so the snackbar action in onInAppUpdateStatus
            // can later call completeUpdate on the same instance.
            inAppUpdateManager = InAppUpdateManager.Builder(this, 7890)
                .resumeUpdates(true) // resume the update, if the update was stalled
                .mode(Constants.UpdateMode.IMMEDIATE)
                .snackBarMessage("An update has just been downloaded.")
                .snackBarAction("RESTART")
                .handler(this)
            inAppUpdateManager?.checkForAppUpdate()
        }
    }

    override fun onInAppUpdateError(code: Int, error: Throwable?) {

    }

    override fun onInAppUpdateStatus(status: InAppUpdateStatus?) {
        // Only a downloaded status reacts; the indefinite snackbar stays until the user taps
        // RESTART, which finishes the update.
        if (status?.isDownloaded == true) {
            val snackbar = Snackbar.make(window.decorView.findViewById(android.R.id.content), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction("RESTART") {
                inAppUpdateManager?.completeUpdate()
            }
            snackbar.show()
        }
    }

    /**
     * Treats uri as a package name: a successful getPackageInfo means installed, and
     * NameNotFoundException means not installed.
     */
    fun appInstalledOrNot(cntx: Context, uri: String?): Boolean {
        val pm = cntx.packageManager
        var app_installed: Boolean
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
            app_installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            app_installed = false
        }
        return app_installed
    }

    companion object {
        enum class ADSTYLE {
            STYLE1,
            STYLE2,
            STYLE3,
            STYLE4,
            STYLE5,
        }

        /**
         * Fixed at STYLE1, so setAdAdapter currently always builds a 3-column grid.
         */
        val adStyle: ADSTYLE = ADSTYLE.STYLE1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)

        Glide.with(this).load(R.drawable.ic_common_start_btn).into(findViewById<ImageView>(R.id.btnStart))

        Handler().postDelayed({
            Glide.with(this).load(R.drawable.ic_common_bg).into(findViewById<ImageView>(R.id.ivBackground))
            loadBannerAd(findViewById<AdView>(R.id.adView))
            getAllTrendingApps()
            findViewById<ImageView>(R.id.btnStart).setOnClickListener {
                launchApp()
            }
            // check app Update
            checkUpdate()
        }, 300)
    }

    fun getAllTrendingApps() {
        if (ApiCall.instance.isNetworkAvailable(this)) {
            // The timestamp defaults to "0", so the first run always fetches; cached 25 hours ago
            // gives 90,000,000 > 86,400,000 and fetches, while cached 2 hours ago reads the cache.
            if (System.currentTimeMillis() - MyPreference.getAppPrefString("KEY_ALL_APPS_TIMESTAMP", "0").toLong() > 1000 * 60 * 60 * 24) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                ApiCall.instance.getAllApps().observe(this@MyAdActivity, Observer<List<AllAppsPojo>?> { allApps ->
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // A null or empty response leaves the old cache and timestamp untouched, so
                    // the next call fetches again; the progress bar is hidden in every case.
                    if (!allApps.isNullOrEmpty()) {
                        MyPreference.writeSharedPreferences("KEY_ALL_APPS", Gson().toJson(allApps))
                        MyPreference.writeSharedPreferences("KEY_ALL_APPS_TIMESTAMP", System.currentTimeMillis().toString())
                        setAdAdapter(allApps)
                    }
                })
            } else {
                // The anonymous TypeToken keeps the generic element type, which Gson needs to
                // build AllAppsPojo items rather than plain maps.
                val type = object : TypeToken<List<AllAppsPojo>>() {
                }.type
                val arr = Gson().fromJson<List<AllAppsPojo>>(MyPreference.getAppPrefString("KEY_ALL_APPS"), type)
                setAdAdapter(arr)
            }
        } else {
            // The dialog cannot be dismissed; Try Again re-runs the whole check, so it keeps
            // reappearing until a network is available.
            AlertDialog.Builder(this).setTitle("Opps").setMessage("Please Check Your Internet !").setCancelable(false)
                .setPositiveButton("Try Again") { dialog, which ->
                    getAllTrendingApps()
                }.show()
        }
    }

    private fun setAdAdapter(allApps: List<AllAppsPojo>) {
        var gridCount = 2
        // The when covers every style, so the starting value of 2 is always overwritten: STYLE2
        // and STYLE5 give 2 columns, the rest give 3.
        when (adStyle) {
            ADSTYLE.STYLE1 -> {
                gridCount = 3
            }
            ADSTYLE.STYLE2 -> gridCount = 2
            ADSTYLE.STYLE3 -> gridCount = 3
            ADSTYLE.STYLE4 -> gridCount = 3
            ADSTYLE.STYLE5 -> gridCount = 2
        }
        // --------------------------------------------------------------------- ALL APPS -----------------------------------------------------------------------
        val gridLayoutManager = GridLayoutManager(this@MyAdActivity, gridCount)
        findViewById<RecyclerView>(R.id.rvAllApps).layoutManager = gridLayoutManager

        // The filter does one package lookup per app on the main thread before the adapter
        // receives the list.
        findViewById<RecyclerView>(R.id.rvAllApps).adapter = AllAppsAdapter(this@MyAdActivity, allApps.filter {
            !appInstalledOrNot(this@MyAdActivity, it.id)
        })
    }

    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }
}
