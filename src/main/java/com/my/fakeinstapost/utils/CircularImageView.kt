package com.my.fakeinstapost.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class CircularImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private val circle = Path()

    /**
     * Clips the image to the largest circle inside the padding. The background is drawn before
     * onDraw, so it stays unclipped and shows in the padding around the circle.
     */
    override fun onDraw(canvas: Canvas) {
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        // The path is reused on every draw, so it is reset first; otherwise circles would
        // accumulate.
        circle.reset()
        circle.addCircle(
            paddingLeft + contentWidth / 2f,
            paddingTop + contentHeight / 2f,
            minOf(contentWidth, contentHeight) / 2f,
            Path.Direction.CW
        )
        // Save and restore keep the clip from reaching anything drawn later.
        canvas.save()
        canvas.clipPath(circle)
        super.onDraw(canvas)
        canvas.restore()
    }
}
