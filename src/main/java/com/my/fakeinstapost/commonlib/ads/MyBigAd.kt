package com.my.fakeinstapost.commonlib.ads

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.my.fakeinstapost.R

object MyBigAd {

    /**
     * Loads an interstitial and shows it as soon as it arrives; onClose, when given, runs once the
     * ad is closed or could not be loaded.
     */
    fun show(activity: Activity, onClose: (() -> Unit)?) {
        val interstitialAd = InterstitialAd(activity)
        interstitialAd.adUnitId = activity.getString(R.string.interstitial_ad_unit_id)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                interstitialAd.show()
            }

            override fun onAdClosed() {
                onClose?.invoke()
            }

            // A failed load ends the flow the same way as a close, so the caller is not left
            // waiting for an ad that will never show.
            override fun onAdFailedToLoad(errorCode: Int) {
                onClose?.invoke()
            }
        }
        interstitialAd.loadAd(AdRequest.Builder().build())
    }
}
