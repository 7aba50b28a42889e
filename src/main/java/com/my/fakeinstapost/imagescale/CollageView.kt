package com.my.fakeinstapost.imagescale

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class CollageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    /**
     * Sets the touch listener that moves the image; null removes it, so the image stays put.
     */
    fun setOnTouchListenerCustom(listener: View.OnTouchListener?) {
        setOnTouchListener(listener)
    }
}
