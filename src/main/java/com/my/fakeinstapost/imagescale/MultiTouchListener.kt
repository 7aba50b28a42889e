package com.my.fakeinstapost.imagescale

import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * One finger drags the view; two fingers scale it by the change of their distance and rotate it
 * by the change of their angle. Screen (raw) coordinates are used throughout, so moving, scaling
 * or rotating the view does not feed back into the values read.
 */
class MultiTouchListener : View.OnTouchListener {
    private var lastRawX = 0f
    private var lastRawY = 0f
    private var startDistance = 0f
    private var startAngle = 0f
    private var startScale = 1f
    private var startRotation = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastRawX = event.rawX
                lastRawY = event.rawY
            }
            // A new finger resets every pinch reference to pointers 0 and 1.
            MotionEvent.ACTION_POINTER_DOWN -> startTwoFingers(view, event, 0, 1)
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount >= 2) {
                    // Scale is relative to the start of the pinch. Fingers going from 100 to 200
                    // px apart double the starting scale.
                    view.scaleX = startScale * distance(view, event, 0, 1) / startDistance
                    // Scaling stays uniform.
                    view.scaleY = view.scaleX
                    // Adds only the change in angle since the pinch started, so the view does not
                    // snap to the finger angle.
                    view.rotation = startRotation + angle(view, event, 0, 1) - startAngle
                } else {
                    // Raw deltas are used, so moving the view does not change the next reading.
                    view.translationX += event.rawX - lastRawX
                    view.translationY += event.rawY - lastRawY
                    lastRawX = event.rawX
                    lastRawY = event.rawY
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The lifted pointer is still in this event; carry on with the ones that remain.
                val remaining = (0 until event.pointerCount).filter { it != event.actionIndex }
                // POINTER_UP comes with at least two pointers, so at least one remains.
                if (remaining.size >= 2) {
                    startTwoFingers(view, event, remaining[0], remaining[1])
                } else {
                    val (x, y) = rawPoint(view, event, remaining[0])
                    lastRawX = x
                    lastRawY = y
                }
            }
        }
        return true
    }

    private fun startTwoFingers(view: View, event: MotionEvent, first: Int, second: Int) {
        startDistance = distance(view, event, first, second)
        startAngle = angle(view, event, first, second)
        startScale = view.scaleX
        startRotation = view.rotation
    }

    /**
     * A pointer's screen position: the event's raw position plus the pointer's offset from the
     * first pointer, turned by the view's own scale and rotation.
     */
    private fun rawPoint(view: View, event: MotionEvent, index: Int): FloatArray {
        val offset = floatArrayOf(event.getX(index) - event.getX(0), event.getY(index) - event.getY(0))
        // mapVectors applies the view's scale and rotation but no translation, as fits an offset.
        view.matrix.mapVectors(offset)
        // rawX and rawY are pointer 0's screen position.
        return floatArrayOf(event.rawX + offset[0], event.rawY + offset[1])
    }

    private fun distance(view: View, event: MotionEvent, first: Int, second: Int): Float {
        val (x1, y1) = rawPoint(view, event, first)
        val (x2, y2) = rawPoint(view, event, second)
        return hypot(x2 - x1, y2 - y1)
    }

    /** Angle of the line from the first pointer to the second, in degrees. */
    private fun angle(view: View, event: MotionEvent, first: Int, second: Int): Float {
        val (x1, y1) = rawPoint(view, event, first)
        val (x2, y2) = rawPoint(view, event, second)
        // Screen y points down, so angles grow clockwise, the same way as View.rotation.
        return Math.toDegrees(atan2(y2 - y1, x2 - x1).toDouble()).toFloat()
    }
}
