/*
 * Edits a stored profile and post details: on create it fills the text fields from MyPreference,
 * it lets the user pick and crop a round profile picture, and on confirm it writes every field
 * back and returns RESULT_OK. Picking depends on the Android version: on Q and above, a chooser
 * with request code 1245 picks an image that is then passed to the crop library; below Q, the crop
 * library picks and crops in one step. Both paths end in the crop branch of onActivityResult,
 * which holds the new picture in uri until confirm. Closing calls onBackPressed without saving, so
 * any picked picture is discarded.
 */
package com.my.fakeinstapost.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belrovio.other.ImmersiveAppCompatActivity
import com.belrovio.other.MyPreference.Companion.KEY_CAPTION
import com.belrovio.other.MyPreference.Companion.KEY_COMMENTCOUNT
import com.belrovio.other.MyPreference.Companion.KEY_LIKEDCOUNT
import com.belrovio.other.MyPreference.Companion.KEY_LIKEDPERSON
import com.belrovio.other.MyPreference.Companion.KEY_LOCATION
import com.belrovio.other.MyPreference.Companion.KEY_PROFILE
import com.belrovio.other.MyPreference.Companion.KEY_USERNAME
import com.belrovio.other.MyPreference.Companion.getAppPrefString
import com.belrovio.other.MyPreference.Companion.writeSharedPreferences
import com.my.fakeinstapost.R
import com.my.fakeinstapost.utils.AndroidBug5497Workaround
import com.my.fakeinstapost.utils.CircularImageView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

class DetailActivity : ImmersiveAppCompatActivity() {
    private val PICTURE_TAKEN_FROM_GALLERY = 2
    /**
     * Cropped picture from this session; stays null unless a crop succeeds, and is persisted only
     * by savePref.
     */
    var uri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        setPrefText()


        findViewById<TextView>(R.id.txtchangeprofile).setOnClickListener {
            openGallery()
        }

        findViewById<CircularImageView>(R.id.imgprofile).setOnClickListener {
            openGallery()
        }

        findViewById<ImageView>(R.id.imgdone).setOnClickListener {

            savePref()
        }

        findViewById<ImageView>(R.id.imgclose).setOnClickListener {
            onBackPressed()
        }

        try {
            // Any exception here is only logged, so the screen still opens.
            AndroidBug5497Workaround.assistActivity(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun savePref() {
        // A null uri leaves the stored profile picture as it was, so confirming without picking
        // keeps the old one.
        if (uri != null)
            writeSharedPreferences(
                KEY_PROFILE,
                uri.toString()
            )
        // Each text field is written even when empty, so clearing a field stores an empty string
        // over the earlier value.
        writeSharedPreferences(KEY_USERNAME, findViewById<EditText>(R.id.edtusername).text.toString())
        writeSharedPreferences(KEY_LOCATION, findViewById<EditText>(R.id.edtlocation).text.toString())
        writeSharedPreferences(KEY_LIKEDPERSON, findViewById<EditText>(R.id.edtlikedperson).text.toString())
        writeSharedPreferences(KEY_LIKEDCOUNT, findViewById<EditText>(R.id.edtlikedcount).text.toString())
        writeSharedPreferences(KEY_COMMENTCOUNT, findViewById<EditText>(R.id.edtcommentcount).text.toString())
        writeSharedPreferences(KEY_CAPTION, findViewById<EditText>(R.id.edtcaption).text.toString())
        // The result intent carries no data; the caller has to read the new values from
        // MyPreference.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private fun setPrefText() {
        // An empty stored value means no picture was saved, so the layout's own image stays.
        if (getAppPrefString(KEY_PROFILE).isNotEmpty())
            findViewById<CircularImageView>(R.id.imgprofile).setImageURI(Uri.parse(getAppPrefString(KEY_PROFILE)))
        findViewById<EditText>(R.id.edtusername).setText(getAppPrefString(KEY_USERNAME))
        findViewById<EditText>(R.id.edtlocation).setText(getAppPrefString(KEY_LOCATION))
        findViewById<EditText>(R.id.edtlikedperson).setText(getAppPrefString(KEY_LIKEDPERSON))
        findViewById<EditText>(R.id.edtlikedcount).setText(getAppPrefString(KEY_LIKEDCOUNT))
        findViewById<EditText>(R.id.edtcommentcount).setText(getAppPrefString(KEY_COMMENTCOUNT))
        findViewById<EditText>(R.id.edtcaption).setText(getAppPrefString(KEY_CAPTION))
    }

    private fun openGallery() {
        // On Android 10 and up, the chooser offers both a content picker and the gallery, and the
        // pick returns under request code 1245.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val getIntent = Intent(Intent.ACTION_GET_CONTENT)
            getIntent.type = "image/*"
            val pickIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            pickIntent.type = "image/*"
            val chooserIntent = Intent.createChooser(getIntent, "Select Image")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
            startActivityForResult(chooserIntent, 1245)


        } else {
            // Below Android 10, the crop library picks and crops itself and replies with
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity()
                .setCropShape(CropImageView.CropShape.OVAL)
                .setActivityMenuIconColor(Color.BLACK)
                .setAllowFlipping(false)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful crop stores the uri and previews it without saving; a failure shows the
        // library's error message.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                if (result.uri != null) {
                    uri = result.uri
                    findViewById<CircularImageView>(R.id.imgprofile).setImageURI(uri)
                } else {
                    Toast.makeText(this, "Image crop failed: " + result.error.message, Toast.LENGTH_LONG).show()
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Toast.makeText(this, "Image crop failed: " + error.message, Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == 1245) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    CropImage.activity(data.data)
                        .setCropShape(CropImageView.CropShape.OVAL)
                        .setActivityMenuIconColor(Color.BLACK)
                        .setAllowFlipping(false)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(1, 1)
                        .start(this)
                }
            }
        }
        if (requestCode == PICTURE_TAKEN_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
            uri = data?.data
            findViewById<CircularImageView>(R.id.imgprofile).setImageURI(uri)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


}
