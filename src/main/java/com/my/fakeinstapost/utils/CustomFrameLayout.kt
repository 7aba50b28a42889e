package com.my.fakeinstapost.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

class CustomFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Draws the frame, background and children included, into a new bitmap of its current size;
     * it must have been laid out (non-zero width and height).
     */
    fun createBitmap(): Bitmap {
        // A zero width or height makes Bitmap.createBitmap throw, which is why the frame must be
        // laid out.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return bitmap
    }
}
