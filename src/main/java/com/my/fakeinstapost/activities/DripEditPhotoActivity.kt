/*
 * Builds an edited picture from a saved photo and its mask by stacking several CollageView layers
 * inside frameMain: the original photo at the back, the mask in front, a movable drip overlay and
 * an optional background image. The two image paths are read from MyPreference keys, and
 * EraserActivity's result replaces the mask path. Bottom tool buttons highlight one icon pair and
 * either fill a shared horizontal RecyclerView with drip or background choices, open a color
 * picker, or launch another screen. setDrip and setBackground are public and take a list position
 * to change the overlay or backdrop. The done button renders frameMain to a bitmap, saves it,
 * records its path and opens ShareActivity.
 */
package com.my.fakeinstapost.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.belrovio.other.ImmersiveAppCompatActivity
import com.belrovio.other.MyPreference
import com.google.android.gms.ads.AdView
import com.my.fakeinstapost.R
import com.my.fakeinstapost.adapters.DripAdapter
import com.my.fakeinstapost.adapters.DripBackgroundAdapter
import com.my.fakeinstapost.commonlib.ads.MyBigAd
import com.my.fakeinstapost.eraser.EraserActivity
import com.my.fakeinstapost.imagescale.CollageView
import com.my.fakeinstapost.imagescale.MultiTouchListener
import com.my.fakeinstapost.utils.BlurBuilder
import com.my.fakeinstapost.utils.CustomFrameLayout
import com.my.fakeinstapost.utils.FileUtil
import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

@SuppressLint("DefaultLocale")
class DripEditPhotoActivity : ImmersiveAppCompatActivity() {
    /**
     * Created in onCreate; hideProgress and showProgress check for null and for the current
     * showing state, so repeated calls do nothing.
     */
    var progressDialog: ProgressDialog? = null

    private fun hideProgress() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }
    private fun showProgress() {
        if (progressDialog != null) {
            if (!progressDialog!!.isShowing) {
                progressDialog!!.show()
            }
        }
    }
    var username: String? = null
    /**
     * Request codes matched in onActivityResult; only ERASE_IMAGE has a branch there, so an OK
     * result from DetailActivity changes nothing on this screen.
     */
    val ERASE_IMAGE = 2644
    val ENTER_DETAIL = 5897

    @SuppressLint("ClickableViewAccessibility", "NonConstantResourceId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be inflated before any findViewById call below, including the one that
        // fills stickerBack.
        setContentView(R.layout.drip_activity_edit_photo)

        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage("Watch AD and Remove Watermark..")
        progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog?.setIndeterminate(true);
        progressDialog?.setCancelable(true);
        progressDialog?.setCanceledOnTouchOutside(false);
        val animation = AnimationUtils.loadAnimation(applicationContext, R.anim.sample_animation)
        findViewById<ImageView>(R.id.ivWaterMark).startAnimation(animation)
        // Shown on every creation of this activity, before the banner loads.
        MyBigAd.show(this,null)

        val adView = findViewById<AdView>(R.id.adView)
        loadBannerAd(adView)

        findViewById<ImageView>(R.id.ivWaterMark).setOnClickListener {
        }

        // Held in the companion object until onDestroy releases it; it points at the view of
        // whichever instance ran onCreate last.
        stickerBack = findViewById(R.id.frameBack)

        // Mask goes to the front layer and the original photo to the back. The drip layer starts
        // with drip_1, the same drawable setDrip loads for position 0.
        Glide.with(this).load(MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH"))
            .into(findViewById<CollageView>(R.id.frameFront))
        Glide.with(this).load(MyPreference.getAppPrefString("KEY_IMAGE_PATH"))
            .into(findViewById<CollageView>(R.id.frameBack))
        Glide.with(this).load(R.drawable.drip_1)
            .into(findViewById<CollageView>(R.id.dripView))


        // One list serves both the drip and background pickers; each tab replaces its adapter
        // rather than keeping two lists.
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rcbackground).layoutManager = linearLayoutManager

        // Start with every tool icon and label grey, so no tool appears selected.
        restartDefinitions()

        findViewById<ImageView>(R.id.imgback).setOnClickListener{
            onBackPressed()
        }

        findViewById<ImageView>(R.id.imgdone).setOnClickListener{

            // The watermark drawable is swapped before the snapshot so the saved bitmap holds the
            // final watermark, since createBitmap renders frameMain with all its child layers.
            findViewById<ImageView>(R.id.ivWaterMark).setImageResource(R.drawable.watermark_final)
            val newFile = FileUtil.getNewFile(this, resources.getString(R.string.app_name))
            FileUtil.saveImageToGallery(newFile, findViewById<CustomFrameLayout>(R.id.frameMain).createBitmap(), false)
            val filePath = newFile.absolutePath
            // The path is stored before ShareActivity starts, so it is already written when the
            // next screen opens.
            MyPreference.writeSharedPreferences("KEY_SAVED_IMAGE",filePath)

            val i = Intent(this ,ShareActivity::class.java)
            startActivity(i)
        }

        // Highlights the imgoriginal/txtoriginal pair and lists drawables bg_1 through bg_51.
        findViewById<LinearLayout>(R.id.layoutbackground).setOnClickListener{
            setSelectedView(R.id.imgoriginal, R.id.txtoriginal)
            findViewById<RecyclerView>(R.id.rcbackground).visibility = View.VISIBLE
            setBGImages("bg_",51)
        }

        // Highlights the imgblur/txtblur pair and lists drip_icon_1 through drip_icon_8.
        findViewById<LinearLayout>(R.id.layoutdrip).setOnClickListener{
            setSelectedView(R.id.imgblur, R.id.txtblur)
            findViewById<RecyclerView>(R.id.rcbackground).visibility = View.VISIBLE
            setDripImages("drip_icon_",8)
        }
        findViewById<LinearLayout>(R.id.layoutdripColor).setOnClickListener{
            setSelectedView(R.id.imgbackground, R.id.txtbackground)
            findViewById<RecyclerView>(R.id.rcbackground).visibility = View.GONE
            // The chosen color fills frameMain and imgpost and tints the drip overlay. Any
            // dismissal of the dialog, Pick or Cancel, resets all highlights.
            ColorPickerDialog.Builder(this)
                .setOnDismissListener { restartDefinitions() }
                .setPositiveButton("Pick", object : ColorEnvelopeListener {
                    override fun onColorSelected(envelope: ColorEnvelope, fromUser: Boolean) {
                        findViewById<CustomFrameLayout>(R.id.frameMain).setBackgroundColor( envelope.color)
                        findViewById<CollageView>(R.id.imgpost).setBackgroundColor(envelope.color)
                        findViewById<CollageView>(R.id.dripView).setColorFilter(envelope.color)
                    }
                })
                .setNegativeButton(
                    "Cancel", DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() }
                )
                .attachAlphaSlideBar(false)
                .attachBrightnessSlideBar(true)
                .show()
        }

        findViewById<LinearLayout>(R.id.layouterase).setOnClickListener{
            // Clears highlights and hides both the blur controls and the list before leaving; the
            // eraser result arrives in onActivityResult under ERASE_IMAGE.
            restartDefinitions()
            findViewById<LinearLayout>(R.id.layoutblurseek).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rcbackground).visibility = View.GONE

            val intent = Intent(this@DripEditPhotoActivity ,EraserActivity::class.java)
            startActivityForResult(intent,ERASE_IMAGE)

        }
        findViewById<LinearLayout>(R.id.layoutdetail).setOnClickListener{
            findViewById<LinearLayout>(R.id.layoutblurseek).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rcbackground).visibility = View.GONE

            val intent = Intent(this@DripEditPhotoActivity ,DetailActivity::class.java)
            startActivityForResult(intent,ENTER_DETAIL)
        }

        findViewById<SeekBar>(R.id.seekbarBlur).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Slider progress p becomes radius p + 1, and only radii 1 to 24 pass the check.
                // For example, progress 10 blurs with 11, while progress 24 gives 25 and leaves
                // the image as it was.
                currentBlurValue = (progress + 1).toFloat()
                if (currentBlurValue > 0 && currentBlurValue < 25) {

                    // Each change reloads the unblurred original from its saved path, so blur is
                    // never applied on top of an earlier blur. The callback reads currentBlurValue
                    // when the bitmap arrives, so it uses the latest slider value.
                    Glide.with(this@DripEditPhotoActivity).asBitmap()
                        .load(MyPreference.getAppPrefString("KEY_IMAGE_PATH"))
                        .into(object : CustomTarget<Bitmap>(){
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                findViewById<CollageView>(R.id.frameBack).setImageBitmap(
                                    BlurBuilder.blur( this@DripEditPhotoActivity,resource,
                                        currentBlurValue
                                    ))
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {

                            }

                        } )

                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        findViewById<CollageView>(R.id.dripView).setOnTouchListenerCustom(MultiTouchListener())
        findViewById<CollageView>(R.id.frameFront).setOnTouchListenerCustom(MultiTouchListener())
    }

    /**
     * Resolves drawable names category1 through categoryN by name; a missing name yields id 0 in
     * the list. A num below 1 gives an empty list because 1..0 is empty. The returned list is the
     * same one given to the adapter.
     */
    private fun setDripImages(category: String, num: Int) : ArrayList<Int> {
        val strImage = ArrayList<Int>()
        for (index in 1..num) {
            val resID = resources.getIdentifier(category + index, "drawable", packageName)
            strImage.add(resID)
        }
        findViewById<RecyclerView>(R.id.rcbackground).adapter = DripAdapter(this,strImage)
        return strImage
    }
    /**
     * Same lookup as setDripImages, but the list is given to DripBackgroundAdapter.
     */
    private fun setBGImages(category: String, num: Int) : ArrayList<Int> {
        val strImage = ArrayList<Int>()
        for (index in 1..num) {
            val resID = resources.getIdentifier(category + index, "drawable", packageName)
            strImage.add(resID)
        }
        findViewById<RecyclerView>(R.id.rcbackground).adapter = DripBackgroundAdapter(this,strImage)
        return strImage
    }

    /**
     * id is ignored; the 0-based position maps to drawable drip_(pos+1), so position 2 loads
     * drip_3. The overlay uses drip_ names while the picker icons use drip_icon_ names.
     */
    fun setDrip(id: Int,pos: Int){
       Glide.with(this).load(resources.getIdentifier("drip_" + (pos + 1), "drawable", packageName)).into(findViewById<CollageView>(R.id.dripView))
    }

    fun setBackground(id: Int, pos: Int){


        // Position 0 means no background: the image is cleared with resource 0 and dragging is
        // turned off. Any other position turns dragging on and loads bg_(pos+1), so position 4
        // loads bg_5.
        if (pos == 0){
            findViewById<CollageView>(R.id.imgpost).setOnTouchListenerCustom(null)
            findViewById<CollageView>(R.id.imgpost).setBackgroundColor(Color.WHITE)
            findViewById<CustomFrameLayout>(R.id.frameMain).setBackgroundColor(Color.WHITE)
            findViewById<CollageView>(R.id.imgpost).setImageResource(0)
            // Both branches reset the backgrounds to white and tint the drip white, replacing any
            // color chosen in the picker.
            findViewById<CollageView>(R.id.dripView).setColorFilter(Color.WHITE)
        }
        else{
            findViewById<CollageView>(R.id.imgpost).setOnTouchListenerCustom(MultiTouchListener())
            findViewById<CollageView>(R.id.imgpost).setBackgroundColor(Color.WHITE)
            findViewById<CustomFrameLayout>(R.id.frameMain).setBackgroundColor(Color.WHITE)

            findViewById<CollageView>(R.id.dripView).setColorFilter(Color.WHITE)
            Glide.with(this).load(resources.getIdentifier("bg_" + (pos + 1), "drawable", packageName)).into(findViewById<CollageView>(R.id.imgpost))
        }
    }

    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {

            when (requestCode) {
                ERASE_IMAGE -> {
                    data?.let {

                       // The returned path is shown at once and written back to the preference, so
                       // later loads of KEY_IMAGE_MASK_PATH use the erased image.
                       val imagePath =  it.getStringExtra("imagePath").toString()
                        findViewById<CollageView>(R.id.frameFront).setImageURI(Uri.parse(imagePath))
                        MyPreference.writeSharedPreferences("KEY_IMAGE_MASK_PATH",imagePath)
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Stays at 15 until the slider first moves; the blur callback reads it when a bitmap arrives.
     */
    var currentBlurValue :  Float = 15f

    /**
     * Greys all five icon/label pairs; setSelectedView and the color dialog rely on it to clear
     * the previous highlight before another is set.
     */
    internal fun restartDefinitions() {

        findViewById<ImageView>(R.id.imgoriginal).setColorFilter(
            ResourcesCompat.getColor(
                this.resources,
                R.color.text_grey, null
            ))

        findViewById<ImageView>(R.id.imgblur).setColorFilter(
            ResourcesCompat.getColor(
                this.resources,
                R.color.text_grey, null
            ))

        findViewById<ImageView>(R.id.imgbackground).setColorFilter(
            ResourcesCompat.getColor(
                this.resources,
                R.color.text_grey, null
            ))

        findViewById<ImageView>(R.id.imgerase).setColorFilter(
            ResourcesCompat.getColor(
                this.resources,
                R.color.text_grey, null
            ))

        findViewById<ImageView>(R.id.imgdetail).setColorFilter(
            ResourcesCompat.getColor(
                this.resources,
                R.color.text_grey, null
            ))

        findViewById<TextView>(R.id.txtoriginal).setTextColor( ContextCompat.getColor(this, R.color.text_grey))
        findViewById<TextView>(R.id.txtblur).setTextColor( ContextCompat.getColor(this, R.color.text_grey))
        findViewById<TextView>(R.id.txtbackground).setTextColor( ContextCompat.getColor(this, R.color.text_grey))
        findViewById<TextView>(R.id.txterase).setTextColor( ContextCompat.getColor(this, R.color.text_grey))
        findViewById<TextView>(R.id.txtdetail).setTextColor( ContextCompat.getColor(this, R.color.text_grey))
    }

    /**
     * i1 must be an ImageView id and t1 a TextView id; after the reset, only this pair is shown in
     * the sky color.
     */
    fun setSelectedView(i1:Int, t1:Int){
        restartDefinitions()

        findViewById<ImageView>(i1).setColorFilter(
            ContextCompat.getColor(
                this,
                R.color.sky))

        findViewById<TextView>(t1).setTextColor( ContextCompat.getColor(this, R.color.sky))
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releases the companion reference so the view of a destroyed activity is not held.
        stickerBack = null
    }

    override fun onBackPressed() {
        // Both the system back action and imgback go through the confirmation dialog instead of
        // closing at once.
        backdialog()
    }
    fun backdialog() {
        val dialogpass =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    // Ok closes the activity; Cancel, wired as the neutral button, only closes the
                    // dialog.
                    DialogInterface.BUTTON_POSITIVE -> {
                        dialog.dismiss()
                        finish()
                    }

                    DialogInterface.BUTTON_NEUTRAL -> {
                        dialog.dismiss()
                    }
                }
            }
        AlertDialog.Builder(this)
            .setMessage("Discard editing?")
            .setPositiveButton("Ok", dialogpass)
            .setTitle("")
            .setNeutralButton("Cancel", dialogpass).show()
    }

    private fun setNewEarasedImage() {}

    companion object{
        /**
         * Shared by every instance of this activity; set in onCreate and nulled in onDestroy.
         */
        var stickerBack: CollageView? = null

    }
}
