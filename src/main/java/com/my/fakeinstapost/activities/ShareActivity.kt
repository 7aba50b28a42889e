/*
 * Shows the image whose path is stored under KEY_SAVED_IMAGE and lets the user share it, either to
 * one of three fixed app packages or through an open chooser. Each share button reads the stored
 * path again and passes it to createShareIntent, which copies the file into the media store and
 * starts a chooser with the resulting URI. On creation the screen also loads a banner and a
 * full-screen ad, may show a rating prompt, and clears the temporary folder. Back navigation
 * returns to the intro screen instead of the previous one.
 */
package com.my.fakeinstapost.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.codemybrainsout.ratingdialog.RatingDialog
import com.belrovio.other.ImmersiveAppCompatActivity
import com.belrovio.other.MyPreference
import com.google.android.gms.ads.AdView
import com.my.fakeinstapost.R
import com.my.fakeinstapost.commonlib.ads.MyBigAd
import com.myapplication.common.CommonMethods
import java.io.FileNotFoundException

@Suppress("DEPRECATION")
class ShareActivity: ImmersiveAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        Glide.with(this).load(MyPreference.getAppPrefString("KEY_SAVED_IMAGE")).into(findViewById<ImageView>(R.id.ivFinal))

        val adView = findViewById<AdView>(R.id.adView)

        loadBannerAd(adView)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageView>(R.id.ivWhatsapp).setOnClickListener {
            createShareIntent("com.whatsapp",MyPreference.getAppPrefString("KEY_SAVED_IMAGE"))
        }

        findViewById<ImageView>(R.id.ivFacebook).setOnClickListener {
            createShareIntent("com.facebook.katana",MyPreference.getAppPrefString("KEY_SAVED_IMAGE"))
        }

        findViewById<ImageView>(R.id.ivInsta).setOnClickListener {
            createShareIntent("com.instagram.android",MyPreference.getAppPrefString("KEY_SAVED_IMAGE"))
        }

        findViewById<ImageView>(R.id.ivOther).setOnClickListener {
            createShareIntent("",MyPreference.getAppPrefString("KEY_SAVED_IMAGE"))
        }

        MyBigAd.show(this, null)

        // The prompt is built on every creation until a rating clears the threshold of 5. After
        // that the stored flag keeps it from being shown again.
        if(!MyPreference.getAppPrefBool("KEY_RATING_DIALOG",false)) {
            RatingDialog.Builder(this)
                .threshold(5F)
                .session(1)
                .onRatingBarFormSumbit { }
                .onRatingChanged(object : RatingDialog.Builder.RatingDialogListener {
                    override fun onRatingSelected(rating: Float, thresholdCleared: Boolean) {
                        if (thresholdCleared) {
                            MyPreference.writeSharedPreferencesBool("KEY_RATING_DIALOG", true)
                        }

                    }
                })
                .build().show()
        }

        CommonMethods.deleteTempFolder(this)
    }


    private fun createShareIntent(pkgname: String,filePath : String?){
        if(filePath==null) return

        // Installs a VM policy with no checks enabled, which replaces any earlier policy for the
        // whole process from this point on.
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"

        // Copies the file into the shared media store so the target app gets a content URI instead
        // of a file path. Nothing is shared when the file is gone or the insert fails.
        val convertedUri = try { MediaStore.Images.Media.insertImage(contentResolver,filePath,"","") } catch (e: FileNotFoundException) { null } ?: return
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(convertedUri))

        // An empty package name, as sent by the Other button, leaves the chooser open to every app
        // that accepts image shares.
        if(pkgname.isNotEmpty())
            share.setPackage(pkgname)

        startActivity(Intent.createChooser(share, "Share to"))
    }

    override fun onBackPressed() {
        // Clear-top with single-top brings an existing intro screen forward and drops the screens
        // above it. The finish call then removes this screen as well.
        val intent = Intent(this,DripIntroActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }
}
