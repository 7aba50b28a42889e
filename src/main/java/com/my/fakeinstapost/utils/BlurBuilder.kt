package com.my.fakeinstapost.utils

import android.content.Context
import android.graphics.Bitmap

class BlurBuilder {
    companion object {
        /**
         * Box blur with a (2 * radius + 1) pixel window, one horizontal and one vertical pass;
         * returns a new bitmap of the same size. The context is not used.
         */
        fun blur(context: Context, image: Bitmap, radius: Float): Bitmap {
            val width = image.width
            val height = image.height
            val pixels = IntArray(width * height)
            val transposed = IntArray(width * height)
            image.getPixels(pixels, 0, width, 0, 0, width, height)
            // Each pass blurs rows and writes them as columns, so the second pass blurs the
            // original columns and turns the image back the right way round.
            blurRowsTransposed(pixels, transposed, width, height, radius.toInt())
            blurRowsTransposed(transposed, pixels, height, width, radius.toInt())
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }

        /**
         * Averages each row of src (width x height) over a sliding window, repeating the edge
         * pixels past the ends, and writes the result transposed into dst (height x width).
         */
        private fun blurRowsTransposed(src: IntArray, dst: IntArray, width: Int, height: Int, radius: Int) {
            // Window size. For example, radius 2 averages 5 pixels. A float radius is truncated,
            // so 2.7 acts as 2.
            val count = 2 * radius + 1
            for (y in 0 until height) {
                val row = y * width
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                for (i in -radius..radius) {
                    // Clamping repeats the edge pixel for window slots outside the row.
                    val p = src[row + i.coerceIn(0, width - 1)]
                    // ushr keeps alpha at 0..255 despite the sign bit.
                    a += p ushr 24
                    r += (p shr 16) and 0xFF
                    g += (p shr 8) and 0xFF
                    b += p and 0xFF
                }
                for (x in 0 until width) {
                    dst[x * height + y] = ((a / count) shl 24) or ((r / count) shl 16) or ((g / count) shl 8) or (b / count)
                    // Slides the window by adding the pixel entering at x+radius+1 and dropping
                    // the one leaving at x-radius, clamped to the row. Each pixel costs the same
                    // at any radius.
                    val added = src[row + minOf(x + radius + 1, width - 1)]
                    val removed = src[row + maxOf(x - radius, 0)]
                    a += (added ushr 24) - (removed ushr 24)
                    r += ((added shr 16) and 0xFF) - ((removed shr 16) and 0xFF)
                    g += ((added shr 8) and 0xFF) - ((removed shr 8) and 0xFF)
                    b += (added and 0xFF) - (removed and 0xFF)
                }
            }
        }
    }
}
