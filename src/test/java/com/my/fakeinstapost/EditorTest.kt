/*
 * Robolectric tests that drive the drip photo editor. open() writes a striped photo and a cut-out
 * disc to files and stores their paths in preferences, builds the activity, and waits for the
 * three image layers to load. Each test then clicks tools, sends synthetic touches or picks
 * colours, and checks pixels, view transforms, dialogs and started activities. Helpers identify an
 * image by one sample pixel and compare colours with a per-channel tolerance. Glide is torn down
 * after each test so its singleton state does not carry into the next one.
 */
package com.my.fakeinstapost

import android.content.DialogInterface.*
import android.graphics.*
import android.graphics.Bitmap.CompressFormat.*
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.drawable.*
import android.view.*
import android.view.MotionEvent.*
import android.view.animation.AlphaAnimation
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.belrovio.other.MyPreference
import com.bumptech.glide.Glide
import com.my.fakeinstapost.activities.*
import com.my.fakeinstapost.utils.CustomFrameLayout
import com.skydoves.colorpickerview.ColorPickerView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /**
     * Set only by open(), so every helper below needs open() to run first; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var a: DripEditPhotoActivity
    /**
     * The colour of the disc drawn into both the photo and the cut-out, checked at the front
     * layer's centre.
     */
    private val orange = Color.rgb(255, 140, 0)

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun iv(id: Int) = v<ImageView>(id)
    /**
     * The cast throws ClassCastException if the view shows anything other than a BitmapDrawable,
     * which makes the test fail.
     */
    private fun bmp(id: Int) = (iv(id).drawable as BitmapDrawable).bitmap
    private fun bg(id: Int) = (v<View>(id).background as ColorDrawable).color
    /**
     * Sample point used as an image fingerprint: centre column, a quarter of the way down, so a
     * 200x200 bitmap gives (100, 50).
     */
    private fun top(b: Bitmap) = b.getPixel(b.width / 2, b.height / 4)
    /**
     * Decodes the resource and takes the same sample, so it can be compared with top() of a view's
     * bitmap.
     */
    private fun res(id: Int) = top(BitmapFactory.decodeResource(a.resources, id))
    /**
     * Compares the red, green and blue bytes (shifts 16, 8 and 0) and ignores alpha. For example,
     * BLUE against 0xFF0A14E6 differs by 10, 20 and 25, so it counts as near.
     */
    private fun near(c: Int, d: Int) = listOf(16, 8, 0).all { Math.abs((c shr it and 255) - (d shr it and 255)) < 30 }
    /**
     * Gives background work about half a second to post back, for checks where there is no
     * condition to wait for, such as asserting that nothing changed.
     */
    private fun settle() = repeat(20) { shadowOf(a.mainLooper).idle(); Thread.sleep(25) }

    private fun open(): ActivityController<DripEditPhotoActivity> {
        // Index % 8 < 4 makes columns 0..3 of each 8 blue and 4..7 green, because 200 is a
        // multiple of 8. The copy is mutable, which Canvas needs for drawing.
        val photo = Bitmap.createBitmap(IntArray(40000) { if (it % 8 < 4) Color.BLUE else Color.GREEN }, 200, 200, ARGB_8888).copy(ARGB_8888, true)
        val cut = Bitmap.createBitmap(200, 200, ARGB_8888)
        // The cut-out stays transparent outside the orange disc of radius 60, so its corner pixel
        // is transparent.
        for (b in listOf(photo, cut)) Canvas(b).drawCircle(100f, 100f, 60f, Paint().apply { color = orange })
        for ((key, b) in mapOf("KEY_IMAGE_PATH" to photo, "KEY_IMAGE_MASK_PATH" to cut)) {
            val file = File(RuntimeEnvironment.getApplication().filesDir, key)
            // The photo goes through lossy JPEG, so its colours are checked with near(). The
            // cut-out is PNG, which keeps exact colours and transparency.
            file.outputStream().use { b.compress(if (b === photo) JPEG else PNG, 95, it) }
            MyPreference.writeSharedPreferences(key, file.path)
        }
        val editor = Robolectric.buildActivity(DripEditPhotoActivity::class.java).setup()
        a = editor.get()
        // The layers load after setup() returns, so the test polls the looper until all three
        // image views have drawables.
        idleUntil { listOf(R.id.frameFront, R.id.frameBack, R.id.dripView).all { iv(it).drawable != null } }
        return editor
    }

    /**
     * The tool button fills the shared rcbackground list. The row at pos must already be laid out,
     * or the !! throws.
     */
    private fun tap(tool: Int, pos: Int): RecyclerView {
        v<View>(tool).performClick()
        val list = v<RecyclerView>(R.id.rcbackground)
        idleUntil { list.childCount > 0 }
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        return list
    }

    private fun touch(view: View, action: Int, vararg xy: Float) {
        // The coordinates come as x,y pairs, so n is the pointer count and a trailing odd value is
        // dropped. Pointer ids run from 0 to n-1.
        val n = xy.size / 2
        val props = Array(n) { PointerProperties().apply { id = it } }
        val coords = Array(n) { PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @After
    fun tearDown() = Glide.tearDown()

    @Test
    fun opensCutOutOverPhotoWithDripAndWatermark() {
        open()
        assertEquals(Color.TRANSPARENT, bmp(R.id.frameFront).getPixel(0, 0))
        assertEquals(orange, bmp(R.id.frameFront).let { it.getPixel(it.width / 2, it.height / 2) })
        // (1,1) is in a blue stripe. The tolerance absorbs the JPEG error.
        assertTrue(near(Color.BLUE, bmp(R.id.frameBack).getPixel(1, 1)))
        assertEquals(res(R.drawable.drip_1), top(bmp(R.id.dripView)))
        assertTrue(iv(R.id.ivWaterMark).animation is AlphaAnimation)
    }

    @Test
    fun backgroundItem3LoadsMovableBg4AndItem0Clears() {
        open()
        val list = tap(R.id.layoutbackground, 3)
        // 51 background rows. Row 3 is expected to load bg_4, and row 0 is expected to clear the
        // image and leave white.
        assertEquals(51, list.adapter!!.itemCount)
        val post = iv(R.id.imgpost)
        idleUntil { post.drawable != null }
        assertEquals(res(R.drawable.bg_4), top(bmp(R.id.imgpost)))
        touch(post, ACTION_DOWN, post.width / 2f, post.height / 2f)
        touch(post, ACTION_MOVE, post.width / 2f + 20, post.height / 2f)
        // A 20 px drag on the background image must move it by exactly 20 px.
        assertEquals(20f, post.translationX)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertNull(post.drawable)
        assertEquals(Color.WHITE, bg(R.id.imgpost))
    }

    @Test
    fun dripItem2LoadsDrip3AndHighlightsRow() {
        open()
        val list = tap(R.id.layoutdrip, 2)
        assertEquals(8, list.adapter!!.itemCount)
        idleUntil { iv(R.id.dripView).drawable != null && top(bmp(R.id.dripView)) == res(R.drawable.drip_3) }
        // Only the selected row is expected to get a background on its imgeffect view, so row 2
        // has one and row 1 has none.
        val row = { i: Int -> list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.imgeffect).background }
        idleUntil { row(2) != null }
        assertNull(row(1))
    }

    @Test
    fun dripColourPickSetsFramePostAndTint() {
        open()
        v<View>(R.id.layoutdripColor).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Lets the dialog lay out before the picker inside it is used.
        settle()
        val picker = dialog.findViewById<ColorPickerView>(R.id.colorPickerView)!!
        picker.selectByHsvColor(Color.MAGENTA)
        // The assertions use the colour the picker reports back, not the requested MAGENTA.
        val colour = picker.color
        dialog.getButton(BUTTON_POSITIVE).performClick()
        idleUntil { !dialog.isShowing }
        assertEquals(colour, bg(R.id.frameMain))
        assertEquals(colour, bg(R.id.imgpost))
        // The tint is compared by colour and mode, as a SRC_ATOP filter.
        assertEquals(PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP), iv(R.id.dripView).colorFilter)
    }

    @Test
    fun blurBarBlursPhotoBehindSharpCutOut() {
        open()
        val back = iv(R.id.frameBack).drawable
        val front = iv(R.id.frameFront).drawable
        val bar = v<SeekBar>(R.id.seekbarBlur)
        // Setting 24 alone must leave the back drawable unchanged. Only the later move to 0 is
        // expected to replace it.
        bar.progress = 24
        settle()
        assertSame(back, iv(R.id.frameBack).drawable)
        bar.progress = 0
        idleUntil { iv(R.id.frameBack).drawable !== back }
        val sharp = BitmapFactory.decodeFile(MyPreference.getAppPrefString("KEY_IMAGE_PATH"))
        // (3,10) sits next to a blue/green stripe boundary, so a blurred back layer differs there
        // from the sharp saved photo. The front cut-out must keep its exact drawable.
        assertFalse(near(sharp.getPixel(3, 10), bmp(R.id.frameBack).getPixel(3, 10)))
        assertSame(front, iv(R.id.frameFront).drawable)
    }

    @Test
    fun dragPinchAndRotateDripAndCutOut() {
        open()
        val drip = v<View>(R.id.dripView)
        val frame = v<View>(R.id.frameMain)
        val x = frame.width / 2f
        val cy = frame.height / 2f
        // A point above centre by 30% of the shorter side, used to grab the drip layer. A drag at
        // centre height moves the cut-out instead.
        val y = cy - 0.3f * minOf(frame.width, frame.height)
        touch(frame, ACTION_DOWN, x, y)
        touch(frame, ACTION_MOVE, x + 30, y + 20)
        assertEquals(30f, drip.translationX)
        assertEquals(20f, drip.translationY)
        touch(drip, ACTION_DOWN, x, y)
        // Pointer index 1 is encoded in the action's high byte (shift 8). Moving the second finger
        // from (+40, 0) to (0, +80) doubles the distance and turns the finger vector by 90
        // degrees, giving scale 2 and rotation 90.
        touch(drip, ACTION_POINTER_DOWN or (1 shl 8), x, y, x + 40, y)
        touch(drip, ACTION_MOVE, x, y, x, y + 80)
        assertEquals(2f, drip.scaleX, 0.01f)
        assertEquals(90f, drip.rotation, 0.01f)
        touch(frame, ACTION_DOWN, x, cy)
        touch(frame, ACTION_MOVE, x + 25, cy)
        assertEquals(25f, v<View>(R.id.frameFront).translationX)
        // The cut-out drag must not move the drip, which keeps its earlier translation of 30.
        assertEquals(30f, drip.translationX)
    }

    @Test
    fun doneSavesFrameWithFinalWatermarkAndOpensShare() {
        open()
        v<View>(R.id.imgdone).performClick()
        // Done is expected to swap in the final watermark before saving.
        assertEquals(res(R.drawable.watermark_final), top(bmp(R.id.ivWaterMark)))
        val saved = BitmapFactory.decodeFile(MyPreference.getAppPrefString("KEY_SAVED_IMAGE"))
        val shown = v<CustomFrameLayout>(R.id.frameMain).createBitmap()
        val mark = iv(R.id.ivWaterMark)
        // Checks two points, the watermark corner and the frame centre, against the saved file.
        // The tolerance covers compression.
        for ((x, y) in listOf(mark.left + 4 to mark.top + 4, shown.width / 2 to shown.height / 2))
            assertTrue(near(shown.getPixel(x, y), saved.getPixel(x, y)))
        assertEquals(ShareActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun backAsksDiscardOkFinishesCancelStays() {
        val editor = open()
        v<View>(R.id.imgback).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Discard editing?", shadowOf(dialog).message)
        // Neutral dismisses the dialog without leaving. Positive finishes the activity, and
        // destroying it must clear the static stickerBack.
        dialog.getButton(BUTTON_NEUTRAL).performClick()
        idleUntil { !dialog.isShowing }
        assertFalse(a.isFinishing)
        v<View>(R.id.imgback).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idleUntil { a.isFinishing }
        editor.destroy()
        assertNull(DripEditPhotoActivity.stickerBack)
    }
}
