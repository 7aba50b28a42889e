/*
 * Takes a photo from the user, crops it square, compresses it and uploads it, has the server build
 * a mask for it, then cuts the photo with that mask and opens DripEditPhotoActivity. Control runs
 * as a chain: the imgcreate tap leads to requestMultiplePermissions, then to picking and cropping,
 * then onActivityResult, compressImage, uploadImage, createMask and getMaskImageGlide, where each
 * step starts the next from its callback. Steps share state through MyPreference keys:
 * KEY_IMAGE_PATH is written before the upload, KEY_IMAGE_ID before createMask, and
 * getMaskImageGlide and removeMask read them back. One progress dialog is shown when the crop
 * returns and hidden where the chain stops or finishes.
 */
package com.my.fakeinstapost.activities

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import androidx.core.graphics.set
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.belrovio.other.ImmersiveAppCompatActivity
import com.belrovio.other.MyPreference
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.my.fakeinstapost.R
import com.my.fakeinstapost.network.WebService
import com.my.fakeinstapost.network.pojo.UploadRes
import com.my.fakeinstapost.utils.CommonJava
import com.my.fakeinstapost.utils.FileUtil
import com.myapplication.common.CommonMethods
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import id.zelory.compressor.Compressor
import java.io.File
import kotlinx.coroutines.launch
import net.idik.lib.cipher.so.CipherClient
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DripIntroActivity : ImmersiveAppCompatActivity() {

    /**
     * Created in initProgress during onCreate. It is null before that, which is why showProgress
     * and hideProgress check it first.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Handles two request codes. 1245 comes from the picker chooser on Android Q and later, and
     * its image is passed on to the cropper. The cropper's result then returns here under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE. super is called for every code after this handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)

            if (resultCode == Activity.RESULT_OK) {
                // The dialog is shown here and stays up through compression, upload and mask
                // creation, until a later step hides it.
                showProgress()
                val resultUri: Uri = result.uri

                // The cropper's result URI is read as a local file path.
                compressImage(File(resultUri.path))
            }
        } else if (requestCode == 1245) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // These are the same crop settings as the pre-Q path in
                // requestMultiplePermissions: a 1:1 aspect ratio, zero padding so the first crop
                // window spans the image, black menu icons, no flipping and guidelines on. Both
                // routes therefore yield a square crop.
                CropImage.activity(data.data).setAspectRatio(1, 1)
                    .setInitialCropWindowPaddingRatio(0f)
                    .setActivityMenuIconColor(Color.BLACK).setAllowFlipping(false)
                    .setGuidelines(CropImageView.Guidelines.ON).start(this)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.drip_activity_intro)

        Glide.with(this).load(R.drawable.splash_bg).into(
            findViewById<ImageView>(R.id.ivBackground)
        )

        val mAdView = findViewById<AdView>(R.id.adView)
        loadBannerAd(mAdView)


        // Must run before any showProgress call. While the dialog is null, show and hide do
        // nothing.
        initProgress()

        // The whole pick, upload and mask chain starts from this tap.
        findViewById<ImageView>(R.id.imgcreate).setOnClickListener {
            requestMultiplePermissions()
        }
    }



    private fun requestMultiplePermissions() {

        // Asks for camera and storage permissions together. onSameThread makes the listener run on
        // the calling thread, and errors go to an empty listener.
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {



                    // On Q and later, a chooser opens with GET_CONTENT as the main intent and an
                    // ACTION_PICK gallery intent as an extra option. Its result comes back under
                    // 1245. Below Q, CropImage's own activity picks the source and crops, and its
                    // result comes back under the crop request code.
                    if (report.areAllPermissionsGranted()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val getintent = Intent(Intent.ACTION_GET_CONTENT)
                            getintent.type = "image/*"

                            val galIntent =
                                Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            galIntent.type = "image/*"
                            val intentChooser = Intent.createChooser(getintent, "Select Image")
                            intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(galIntent))
                            startActivityForResult(intentChooser, 1245)


                        } else {
                            CropImage.activity().setInitialCropWindowPaddingRatio(0f)
                                .setAspectRatio(1, 1).setActivityMenuIconColor(Color.BLACK)
                                .setAllowFlipping(false).setGuidelines(CropImageView.Guidelines.ON)
                                .start(this@DripIntroActivity)
                        }
                    }

                    // This is checked separately from the granted branch. When a permission is
                    // permanently denied, not all are granted, so only this branch runs. It sends
                    // the user to this app's system settings page.
                    if (report.isAnyPermissionPermanentlyDenied) {
                        Toast.makeText(
                            this@DripIntroActivity,
                            "Please allow permission to continue app",
                            Toast.LENGTH_SHORT
                        ).show()
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", packageName, null)
                            startActivity(this)
                        }
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: List<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // Continues without showing a rationale, so the system permission dialog is
                    // shown again.
                    token.continuePermissionRequest()
                }
            }).withErrorListener { }.onSameThread().check()
    }

    private fun compressImage(actualImage: File) {
        // Sizes are logged in whole KB by integer division, so for example 2,048,000 bytes is
        // logged as 2000.
        Log.e("Tomas", "Original Size = ${actualImage.length() / 1024}  ${actualImage.name}")
        // Compressor.compress suspends, so it runs in lifecycleScope, which is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch {
            val compressedImageFile = Compressor.compress(this@DripIntroActivity, actualImage)
            Log.e(
                "Tomas",
                "Compressed Size = ${compressedImageFile.length() / 1024}   ${compressedImageFile.name}"
            )
            // getMaskImageGlide later reloads the photo from this key, not from the file passed to
            // uploadImage.
            MyPreference.writeSharedPreferences(
                "KEY_IMAGE_PATH",
                compressedImageFile.absolutePath
            )
            uploadImage(compressedImageFile)
        }
    }

    private fun uploadImage(compressedImageFile: File) {

        // When offline, the dialog shown in onActivityResult is hidden here and the chain stops.
        if (CommonMethods.isNetworkAvailable(this)) {

            val reqFile = RequestBody.create(MediaType.parse("image/jpeg"), compressedImageFile)
            // Sends the file as the multipart field "userfile" under its own name, with an
            // image/jpeg body.
            val body = MultipartBody.Part.createFormData("userfile", compressedImageFile.name, reqFile)


            // The URL is CipherClient.getMyPath() followed by the endpoint name. enqueue runs
            // asynchronously, and Retrofit on Android delivers callbacks on the main thread.
            WebService.instance.service.uploadImage(CipherClient.getMyPath()+"upload", body).enqueue(object : Callback<UploadRes> {
                    override fun onFailure(call: Call<UploadRes>?, t: Throwable?) {
                        hideProgress()
                        Toast.makeText(
                            this@DripIntroActivity,
                            "Something went wrong ! Try Again !",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                    override fun onResponse(call: Call<UploadRes>?, response: Response<UploadRes>?) {
                        val res: UploadRes? = response?.body()
                        if (res != null) {
                            // On success, the server's userId is stored as a string under
                            // KEY_IMAGE_ID and passed to createMask. The dialog stays open.
                            if (res.success) {
                                MyPreference.writeSharedPreferences("KEY_IMAGE_ID", res.userId.toString())
                                createMask(res.userId.toString())
                            } else {
                                hideProgress()
                                // When success is false, the whole response is turned into JSON
                                // and shown as the toast text.
                                Toast.makeText(
                                    this@DripIntroActivity,
                                    Gson().toJson(res),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            // A null body, such as for an error status, is a failed call.
                            hideProgress()
                            Toast.makeText(
                                this@DripIntroActivity,
                                "Something went wrong ! Try Again !",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })


        } else {
            Toast.makeText(this, "Please Check Your Internet", Toast.LENGTH_LONG).show()
            hideProgress()
        }

    }

    /**
     * Sends three text/plain parts: the user id, the model name "auto_crop_v1" and "true" for the
     * default mask.
     */
    private fun createMask(userId: String) {
        val IdRequest = RequestBody.create(MediaType.parse("text/plain"), userId)
        val ModelRequest = RequestBody.create(MediaType.parse("text/plain"), "auto_crop_v1")
        val DefaultMaskRequest = RequestBody.create(MediaType.parse("text/plain"), "true")


        WebService.instance.service.createMask(CipherClient.getMyPath()+"createMask", IdRequest, ModelRequest, DefaultMaskRequest).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                hideProgress()
                Toast.makeText(
                    this@DripIntroActivity,
                    "Something went wrong ! Try Again !",
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>?) {
                val res: ResponseBody? = response?.body()
                if (res != null) {
                    // Any non-null body starts the mask download. The body's content is not read.
                    getMaskImageGlide()
                } else {
                    hideProgress()
                    Toast.makeText(
                        this@DripIntroActivity,
                        "Something went wrong ! Try Again !",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    /**
     * Loads two bitmaps in nested order. First it loads the compressed photo from KEY_IMAGE_PATH.
     * Only once that is ready does it load the mask at the image path plus KEY_IMAGE_ID plus
     * "/mask.png". Both the photo size and the mask are needed to build the result.
     */
    fun getMaskImageGlide() {

        Glide
            .with(this@DripIntroActivity).asBitmap()
            .load(MyPreference.getAppPrefString("KEY_IMAGE_PATH"))
            .into(object : CustomTarget<Bitmap?>() {
                override fun onResourceReady(
                    photo: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {


                    Glide
                        .with(this@DripIntroActivity).asBitmap()
                        .load("${CipherClient.getImagePath()}${MyPreference.getAppPrefString("KEY_IMAGE_ID")}/mask.png")
                        .into(object : CustomTarget<Bitmap?>() {
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                super.onLoadFailed(errorDrawable)
                                hideProgress()
                                Toast.makeText(
                                    this@DripIntroActivity,
                                    "onLoadFailed",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            override fun onResourceReady(
                                mask: Bitmap,
                                transition: Transition<in Bitmap?>?
                            ) {

                                // Keep only the mask colour, make every other pixel transparent
                                val pixelColor =
                                    Color.parseColor("#C08080")
                                // Walks the mask column by column. Every pixel that is not exactly
                                // #C08080 (opaque, 0xFFC08080) is set to 0, which is fully
                                // transparent. The match is exact, so pixels of any nearby shade
                                // are cleared too. A 1080x1080 mask takes 1,166,400 getPixel
                                // calls.
                                var i = 0
                                while (i < mask.width) {
                                    var j = 0
                                    while (j < mask.height) {

                                        if (mask.getPixel(i, j) != pixelColor) mask[i, j] = 0
                                        j++
                                    }
                                    i++
                                }



                                // Scales the mask to the photo size plus 2 pixels on each axis.
                                // For example, a 1080x1080 photo gets a 1082x1082 mask.
                                val sizeResizeX = photo.width + 2
                                val sizeResizeY = photo.height + 2

                                var result = CommonJava.getResizedBitmap(
                                    mask,
                                    sizeResizeX,
                                    sizeResizeY
                                )



                                // What gets saved is the output of CommonJava.clipMask on the
                                // photo and the resized mask, not the mask itself.
                                result = CommonJava.clipMask(photo, result)

                                // Saving as PNG keeps the transparency. The path is stored under
                                // KEY_IMAGE_MASK_PATH for the next screen.
                                val file = FileUtil.getNewFilePng(this@DripIntroActivity, ".Insta3DPic")
                                FileUtil.saveImageToGalleryPng(file, result)


                                MyPreference.writeSharedPreferences(
                                    "KEY_IMAGE_MASK_PATH",
                                    file.absolutePath
                                )

                                hideProgress()
                                // Runs after the save and reads KEY_IMAGE_ID, so that id must
                                // still be stored at this point. The editor starts without waiting
                                // for this call.
                                removeMask()
                                startActivity(
                                    Intent(
                                        this@DripIntroActivity,
                                        DripEditPhotoActivity::class.java
                                    )
                                )
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                }

                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })


    }

    /**
     * Both callbacks are empty, so the outcome of this request never affects the flow or the
     * dialog.
     */
    fun removeMask() {

        val IdRequest = RequestBody.create(MediaType.parse("text/plain"), MyPreference.getAppPrefString("KEY_IMAGE_ID"))


        WebService.instance.service.removeMask(CipherClient.getMyPath()+"removeMask", IdRequest).enqueue(
                object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}
                }
            )
    }


    /**
     * The dialog cannot be cancelled with back or by touching outside it, so only hideProgress
     * closes it.
     */
    private fun initProgress() {
        progressDialog = ProgressDialog(this)
        progressDialog!!.setMessage("Please Wait..")
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setCanceledOnTouchOutside(false)
    }

    /**
     * Dismisses only when the dialog is showing, so a second call does nothing.
     */
    fun hideProgress() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) progressDialog!!.dismiss()
        }
    }

    /**
     * Shows only when the dialog exists and is not already showing, and it sets the message to
     * "Please Wait.." each time.
     */
    fun showProgress(msg: String = "Please Wait..") {
        if (progressDialog != null) {
            if (!progressDialog!!.isShowing) {

                progressDialog!!.setMessage("Please Wait..")
                progressDialog!!.show()
            }
        }
    }
}
