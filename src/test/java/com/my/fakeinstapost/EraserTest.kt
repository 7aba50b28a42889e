/*
 * Robolectric tests for the eraser screen. @Before writes a photo and a mask as PNGs and stores
 * their paths in preferences. open() builds the activity and waits for its HoverView. Touches are
 * sent with drag(), and pixels are read by saving the HoverView's bitmap to a file and decoding
 * it, so each read reflects the current edit state. Undo and redo state is read from each button's
 * enabled flag together with its alpha.
 */
package com.my.fakeinstapost

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.belrovio.other.MyPreference
import com.my.fakeinstapost.activities.DripEditPhotoActivity
import com.my.fakeinstapost.eraser.EraserActivity
import com.my.fakeinstapost.eraser.selffie.view.HoverView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

// The 100x100 photo is scaled to 300x300 at x offset 10 in the 320x300 eraser area: pixels below
// are in that bitmap. Background g1 left, g2 right, red figure 90..209; the cut-out keeps 60..239.
@RunWith(RobolectricTestRunner::class)
class EraserTest {
    private val g1 = Color.rgb(0, 200, 0)
    private val g2 = Color.rgb(0, 220, 0)

    @Before
    fun prefs() {
        val photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        val mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 100) for (y in 0 until 100) {
            // Red square in 30..69 on both axes. Elsewhere the photo is g1 where x < 50 and g2 to
            // the right.
            photo.setPixel(x, y, if (x in 30..69 && y in 30..69) Color.RED else if (x < 50) g1 else g2)
            // The mask copies photo colours only inside the 20..79 square and stays transparent
            // around it.
            if (x in 20..79 && y in 20..79) mask.setPixel(x, y, photo.getPixel(x, y))
        }
        for ((key, bitmap) in listOf("KEY_IMAGE_PATH" to photo, "KEY_IMAGE_MASK_PATH" to mask)) {
            // The file name is the preference key plus .png.
            val file = File(RuntimeEnvironment.getApplication().filesDir, "$key.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            MyPreference.writeSharedPreferences(key, file.path)
        }
    }

    /**
     * A null intent opens the eraser directly. The extra idle flushes work posted after the
     * HoverView appears.
     */
    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(EraserActivity::class.java, intent).setup().get().also {
            idleUntil { it.mHoverView != null }
            shadowOf(Looper.getMainLooper()).idle()
        }

    // DOWN at the first x, MOVE through the rest, UP at the last
    private fun drag(view: View, y: Float, vararg xs: Float) = xs.forEachIndexed { i, x ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        // Adds 10 to turn a bitmap x into a view x, matching the horizontal offset. y needs no
        // change. Two xs give only DOWN then UP, a tap; four give DOWN, MOVE, MOVE, UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + 10, y, 0))
    }

    private fun EraserActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Coordinates are in the saved bitmap's space, not the view's.
     */
    private fun EraserActivity.px(x: Int, y: Int) = BitmapFactory.decodeFile(mHoverView.save()).getPixel(x, y)

    // 1 enabled, 0 dimmed, for undo and redo
    private fun EraserActivity.buttons() = listOf(R.id.undoButton, R.id.redoButton).map {
        val button = findViewById<View>(it)
        // -1 marks an enabled flag and alpha that disagree, so the list then matches neither
        // expected state.
        if (button.isEnabled && button.alpha == 1f) 1 else if (!button.isEnabled && button.alpha == 0.3f) 0 else -1
    }

    @Test
    fun eraseAndSaveFromEditor() {
        // The editor reads the photo and mask written in @Before. Clicking layouterase starts the
        // eraser for a result, and that same intent opens it here.
        val editor = Robolectric.buildActivity(DripEditPhotoActivity::class.java).setup().get()
        val front = editor.findViewById<ImageView>(R.id.frameFront)
        idleUntil { front.drawable != null }
        editor.findViewById<View>(R.id.layouterase).performClick()
        val started = shadowOf(editor).nextStartedActivityForResult
        val eraser = open(started.intent)
        assertEquals(HoverView.MOVING_MODE, eraser.mHoverView.mode)
        val sky = PorterDuffColorFilter(eraser.getColor(R.color.sky), PorterDuff.Mode.SRC_ATOP)
        assertEquals(sky, eraser.findViewById<ImageView>(R.id.imgposition).colorFilter)
        assertEquals(listOf(0, 0), eraser.buttons())
        eraser.click(R.id.eraseButton)
        // A horizontal stroke at y 150 from x 100 to 200 with the default brush. Afterwards undo
        // is enabled and redo is dimmed.
        drag(eraser.mHoverView, 150f, 100f, 150f, 200f, 200f)
        assertEquals(listOf(1, 0), eraser.buttons())
        eraser.click(R.id.nextButton)
        assertEquals(RESULT_OK, shadowOf(eraser).resultCode)
        val result = shadowOf(eraser).resultIntent
        val path = result.getStringExtra("imagePath")!!
        val saved = BitmapFactory.decodeFile(path)
        // The stroke clears (150,150) and also (110,120), 30 px off the line. (70,70) maps to
        // photo (23,23), inside the kept square and left of 50, so it stays g1.
        assertEquals(listOf(0, 0, g1), listOf(saved.getPixel(150, 150), saved.getPixel(110, 120), saved.getPixel(70, 70)))
        // Feeds the eraser's result back to the editor, which must show the erased cut-out and
        // store its path as the new mask.
        shadowOf(editor).receiveResult(started.intent, RESULT_OK, result)
        assertEquals(0, (front.drawable as BitmapDrawable).bitmap.getPixel(150, 150))
        assertEquals(path, MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH"))
    }

    @Test
    fun eraseUneraseUndoRedo() {
        val a = open()
        a.click(R.id.eraseButton)
        // The smallest brush: a tap at (150,150) clears that pixel, while (150,160), 10 px below,
        // stays red.
        a.findViewById<SeekBar>(R.id.seekerasesize).progress = 0
        drag(a.mHoverView, 150f, 150f, 150f)
        assertEquals(listOf(0, Color.RED), listOf(a.px(150, 150), a.px(150, 160)))
        a.click(R.id.unerase_sub_button)
        drag(a.mHoverView, 150f, 150f, 150f)
        assertEquals(Color.RED, a.px(150, 150))
        a.click(R.id.undoButton)
        // Each undo steps back one stroke. After both undos only redo stays enabled; after both
        // redos only undo does.
        assertEquals(listOf(0, 1, 1), listOf(a.px(150, 150)) + a.buttons())
        a.click(R.id.undoButton)
        assertEquals(listOf(Color.RED, 0, 1), listOf(a.px(150, 150)) + a.buttons())
        a.click(R.id.redoButton)
        a.click(R.id.redoButton)
        assertEquals(listOf(Color.RED, 1, 0), listOf(a.px(150, 150)) + a.buttons())
        // Undo once and then stroke again: the new stroke drops the redo history, so redo is
        // dimmed.
        a.click(R.id.undoButton)
        a.click(R.id.eraseButton)
        drag(a.mHoverView, 150f, 150f, 150f)
        assertEquals(listOf(0, 1, 0), listOf(a.px(150, 150)) + a.buttons())
    }

    @Test
    fun magicThresholdAndRestore() {
        val a = open()
        a.click(R.id.magicButton)
        // A tap at (70,150) maps to photo (23,50), a g1 pixel. The g1 area clears, while g2 at
        // (230,150) and the red figure stay.
        drag(a.mHoverView, 150f, 70f, 70f)
        assertEquals(listOf(0, g2, Color.RED), listOf(a.px(70, 150), a.px(230, 150), a.px(150, 150)))
        val bar = a.findViewById<SeekBar>(R.id.magic_seekbar)
        bar.progress = 30
        // Setting progress in code does not raise the stop-tracking callback, so it is called by
        // hand. At 30 the tap also reaches g2, which differs from g1 by 20 in green.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(listOf(0, 0, Color.RED), listOf(a.px(70, 150), a.px(230, 150), a.px(150, 150)))
        a.click(R.id.magic_restore_button)
        drag(a.mHoverView, 150f, 70f, 70f)
        // Restore with a tap on g1 brings g1 back, even at (5,5) outside the mask square, but g2
        // at (230,150) stays cleared.
        assertEquals(listOf(g1, g1, 0), listOf(a.px(70, 150), a.px(5, 5), a.px(230, 150)))
    }

    @Test
    fun mirrorColourAndDiscard() {
        val a = open()
        a.click(R.id.mirrorButton)
        // Mirroring flips the bitmap horizontally, so the g1 and g2 sides swap.
        assertEquals(listOf(g2, g1), listOf(a.px(70, 150), a.px(230, 150)))
        val main = a.findViewById<View>(R.id.mainLayout)
        // Each click moves the background on: white, then black, then the bg drawable.
        a.click(R.id.colorButton)
        assertEquals(Color.WHITE, (main.background as ColorDrawable).color)
        a.click(R.id.colorButton)
        assertEquals(Color.BLACK, (main.background as ColorDrawable).color)
        a.click(R.id.colorButton)
        assertEquals(R.drawable.bg, shadowOf(main.background).createdFromResId)
        // The dialog first opens from the close button and Neutral keeps the screen. It then opens
        // from back and Positive finishes the activity.
        for ((button, finishes) in listOf(AlertDialog.BUTTON_NEUTRAL to false, AlertDialog.BUTTON_POSITIVE to true)) {
            if (finishes) a.onBackPressed() else a.click(R.id.imgclose)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Discard editing?", shadowOf(dialog).message)
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(finishes, a.isFinishing)
        }
    }
}
