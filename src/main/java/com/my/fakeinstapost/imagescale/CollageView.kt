package com.my.fakeinstapost.imagescale

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image that the collage stacks over others: a touch on a transparent part of its image goes
 * on to the views below, so each layer can be moved where it shows.
 */
class CollageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * Sets the touch listener that moves the image; null removes it, so the image stays put.
     */
    fun setOnTouchListenerCustom(listener: View.OnTouchListener?) {
        setOnTouchListener(listener)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Declining ACTION_DOWN gives this view none of the gesture, so the parent offers it to
        // the views beneath.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !showsImageAt(event.x, event.y)) return false
        return super.dispatchTouchEvent(event)
    }

    private fun showsImageAt(x: Float, y: Float): Boolean {
        // Any drawable that is not a bitmap never takes touches.
        val image = drawable as? BitmapDrawable ?: return false
        // Padding is removed first, because imageMatrix maps from the content area.
        val point = floatArrayOf(x - paddingLeft, y - paddingTop)
        val toImage = Matrix()
        imageMatrix.invert(toImage)
        toImage.mapPoints(point)
        // Converts drawable units to bitmap pixels. For example, intrinsic width 200 for a 400-px
        // bitmap doubles x.
        val px = (point[0] * image.bitmap.width / image.intrinsicWidth).toInt()
        val py = (point[1] * image.bitmap.height / image.intrinsicHeight).toInt()
        return px in 0 until image.bitmap.width && py in 0 until image.bitmap.height &&
                Color.alpha(image.bitmap.getPixel(px, py)) != 0
    }
}
