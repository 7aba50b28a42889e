/*
 * Keeps each subclassing screen in sticky full-screen mode, with the status and navigation bars
 * hidden, and gives subclasses helpers to load a banner ad and show a one-time rating prompt.
 * Immersive flags are applied on each resume, again 300 ms after each window focus change, and on
 * every layout pass unless the soft keyboard covers much of the screen. The layout listener is
 * held in a field, so each focus change swaps it instead of stacking another. The rating prompt is
 * gated by a boolean in MyPreference, which the dialog's callback sets.
 */
package com.belrovio.other

import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.my.fakeinstapost.MyApplication

/**
 * Immersive Mode Applied for all Activity
 */
abstract class ImmersiveAppCompatActivity : AppCompatActivity() {
    /**
     * Listener attached by the latest focus change; null until the first one.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun onResume() {
        super.onResume()
        setToImmersiveMode()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val runnable = object : Runnable {
            override fun run() {
                setToImmersiveMode()
            }
        }
        // Posted on the main thread for both gaining and losing focus, so the flags are reapplied
        // 300 ms after either event.
        android.os.Handler(Looper.getMainLooper()).postDelayed(runnable, 300)
        try {
            val rootMaster = window.decorView.findViewById<View>(android.R.id.content)
            // The listener added on the last focus change is replaced, so they don't pile up.
            rootMaster.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            rootMaster.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val r = Rect()

                    rootMaster.getWindowVisibleDisplayFrame(r)
                    val screenHeight = rootMaster.rootView.height

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    val keypadHeight = screenHeight - r.bottom

                    // Keyboard test: with a 2000 px root view and r.bottom at 1200, the covered
                    // height is 800, above the 300 px (15%) cutoff, so the bars are left alone
                    // while typing; with r.bottom at 1950 the gap is 50 and immersive mode is
                    // reapplied.
                    if (keypadHeight > screenHeight * 0.15) {
                        // keyboard is opened
                    } else {
                        setToImmersiveMode()
                    }
                }
            }.also { layoutListener = it })
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Sends a default request with no extras; the caller owns the banner view and must place it in
     * its layout.
     */
    fun loadBannerAd(bannerAd: AdView) {
        val adRequest = AdRequest.Builder().build()
        bannerAd.loadAd(adRequest)
    }

    private fun setToImmersiveMode() {
        val decorView = this.window.decorView
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again, and the
        // LAYOUT_ flags lay content out as if the bars were absent so it does not shift when they
        // appear.
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        decorView.systemUiVisibility = uiOptions
    }


    fun openRateUs() {

        // Once the flag is stored as true, the dialog is never built again unless
        // MyPreference.clearAll resets it.
        if (!MyPreference.getAppPrefBool(MyPreference.KEY_RATING_DIALOG, false)) {
            val dialog = RatingDialog.Builder(this)
                .threshold(5f).session(1)
                .onRatingBarFormSumbit {
                    Toast.makeText(
                        MyApplication.instance(),
                        "Your feedback submitted ! Thanks For Using App !", Toast.LENGTH_LONG
                    ).show()
                }
                .onRatingChanged { rating_chg, thresholdCleared ->
                    if (thresholdCleared) {
                        // The flag is set only when the dialog reports the threshold cleared;
                        // otherwise later calls show the prompt again.
                        MyPreference.writeSharedPreferencesBool(MyPreference.KEY_RATING_DIALOG, true)
                    }
                }
                .build()
            dialog.show()
        }
    }

}
