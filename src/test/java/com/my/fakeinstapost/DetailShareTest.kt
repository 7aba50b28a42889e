/*
 * Robolectric tests that drive the detail and share screens through their buttons and check the
 * preferences they store and the intents they start. The image helper writes a 40×20 JPEG into the
 * named folder through FileUtil and returns the file. The detail and share helpers build and fully
 * set up a fresh activity on each call, so each call reads the stored preferences again.
 */
package com.my.fakeinstapost

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.belrovio.other.MyPreference
import com.codemybrainsout.ratingdialog.RatingDialog
import com.my.fakeinstapost.activities.*
import com.my.fakeinstapost.utils.FileUtil
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DetailShareTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The image is not square, so a square profile later shows the crop step changed it.
     */
    private fun image(folder: String) = FileUtil.getNewFile(app, folder).also { FileUtil.saveImageToGallery(it, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), false) }

    private fun detail() = Robolectric.buildActivity(DetailActivity::class.java).setup().get()

    private fun share() = Robolectric.buildActivity(ShareActivity::class.java).setup().get()

    @Test fun detailsStoredWithCroppedProfile() {
        val fields = listOf(R.id.edtusername, R.id.edtlocation, R.id.edtlikedperson, R.id.edtlikedcount, R.id.edtcommentcount, R.id.edtcaption)
        MyPreference.writeSharedPreferences("KEY_CAPTION", "old")
        var a = detail()
        assertEquals("old", a.findViewById<EditText>(R.id.edtcaption).text.toString())
        // Field i gets digit i repeated i times; for example, index 2 gets "22", the first field
        // is empty, and the caption at index 5 gets "55555".
        fields.forEachIndexed { i, id -> a.findViewById<EditText>(id).setText("$i".repeat(i)) }
        a.findViewById<View>(R.id.txtchangeprofile).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(1245, pick.requestCode)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image("pick"))))
        val crop = shadowOf(a).nextStartedActivityForResult.intent
        // Runs the crop activity built from the detail screen's intent, then hands its result code
        // and intent back to the detail screen.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop).create().get())
        shadowOf(a).receiveResult(crop, cropper.resultCode, cropper.resultIntent)
        a.findViewById<View>(R.id.imgdone).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // The profile preference holds a URI, and the decoded image must be square.
        with(BitmapFactory.decodeFile(Uri.parse(MyPreference.getAppPrefString("KEY_PROFILE")).path)) { assertEquals(width, height) }
        a = detail()
        fields.forEachIndexed { i, id -> assertEquals("$i".repeat(i), a.findViewById<EditText>(id).text.toString()) }
        a.findViewById<EditText>(R.id.edtcaption).setText("new")
        // The caption still reads "55555" after close, so closing does not store an unsaved edit.
        a.findViewById<View>(R.id.imgclose).performClick()
        assertTrue(a.isFinishing)
        assertEquals("55555", MyPreference.getAppPrefString("KEY_CAPTION"))
    }

    @Test fun shareSavedImage() {
        // Share setup must delete this temp file, as the next assertion checks.
        val temp = FileUtil.getNewFilePng(app, ".Insta3DPic").apply { writeText("temp") }
        MyPreference.writeSharedPreferences("KEY_SAVED_IMAGE", image(app.getString(R.string.app_name)).path)
        val a = share()
        assertFalse(temp.exists())
        idleUntil { a.findViewById<android.widget.ImageView>(R.id.ivFinal).drawable != null }
        // Each button must start a chooser wrapping an image ACTION_SEND aimed at that app's
        // package, or at no package for Other.
        for ((button, pkg) in listOf(R.id.ivWhatsapp to "com.whatsapp", R.id.ivFacebook to "com.facebook.katana",
                R.id.ivInsta to "com.instagram.android", R.id.ivOther to null)) {
            a.findViewById<View>(button).performClick()
            val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("image/*", send.type)
            assertEquals(pkg, send.`package`)
            assertNotNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        // With the saved image gone, Other starts nothing.
        java.io.File(MyPreference.getAppPrefString("KEY_SAVED_IMAGE")).delete()
        a.findViewById<View>(R.id.ivOther).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        // Back must return to the intro screen with clear-top and single-top, and finish this
        // screen.
        a.onBackPressed()
        val back = shadowOf(a).nextStartedActivity
        assertEquals(DripIntroActivity::class.java.name, back.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)
        assertTrue(a.isFinishing)
    }

    /**
     * Ratings of 4 and then 5 are given on two new share screens. The third screen shows no
     * dialog, so only two are counted.
     */
    @Test fun shareAsksRatingUntilFive() {
        for (rating in listOf(4f, 5f)) {
            share()
            (ShadowDialog.getLatestDialog() as RatingDialog).ratingBarView.rating = rating
        }
        share()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }
}
