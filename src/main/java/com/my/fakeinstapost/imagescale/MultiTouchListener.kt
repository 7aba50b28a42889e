package com.my.fakeinstapost.imagescale

import android.view.MotionEvent
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * One finger drags the view; two fingers scale it by the change of their distance and rotate it
 * by the change of their angle. Screen (raw) coordinates are used throughout, so moving, scaling
 * or rotating the view does not feed back into the values read. getRawX(int) needs API 29.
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
            MotionEvent.ACTION_POINTER_DOWN -> startTwoFingers(view, event, 0, 1)
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount >= 2) {
                    view.scaleX = startScale * distance(event, 0, 1) / startDistance
                    view.scaleY = view.scaleX
                    view.rotation = startRotation + angle(event, 0, 1) - startAngle
                } else {
                    view.translationX += event.rawX - lastRawX
                    view.translationY += event.rawY - lastRawY
                    lastRawX = event.rawX
                    lastRawY = event.rawY
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The lifted pointer is still in this event; carry on with the ones that remain.
                val remaining = (0 until event.pointerCount).filter { it != event.actionIndex }
                if (remaining.size >= 2) {
                    startTwoFingers(view, event, remaining[0], remaining[1])
                } else {
                    lastRawX = event.getRawX(remaining[0])
                    lastRawY = event.getRawY(remaining[0])
                }
            }
        }
        return true
    }

    private fun startTwoFingers(view: View, event: MotionEvent, first: Int, second: Int) {
        startDistance = distance(event, first, second)
        startAngle = angle(event, first, second)
        startScale = view.scaleX
        startRotation = view.rotation
    }

    private fun distance(event: MotionEvent, first: Int, second: Int): Float {
        return hypot(event.getRawX(second) - event.getRawX(first), event.getRawY(second) - event.getRawY(first))
    }

    /** Angle of the line from the first pointer to the second, in degrees. */
    private fun angle(event: MotionEvent, first: Int, second: Int): Float {
        val radians = atan2(event.getRawY(second) - event.getRawY(first), event.getRawX(second) - event.getRawX(first))
        return Math.toDegrees(radians.toDouble()).toFloat()
    }
}
