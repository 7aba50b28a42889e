package com.my.fakeinstapost.utils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewGroup

/**
 * A full-screen window is not resized for the soft keyboard, so this shrinks the activity's root
 * view to the visible height while the keyboard is up and gives it the full height back after.
 */
class AndroidBug5497Workaround {
    companion object {
        fun assistActivity(activity: Activity) {
            val child = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            // Starts at 0, so the first layout always applies a height.
            var usableHeightPrevious = 0
            child.viewTreeObserver.addOnGlobalLayoutListener {
                val r = Rect()
                child.getWindowVisibleDisplayFrame(r)
                val usableHeight = r.bottom - r.top
                if (usableHeight != usableHeightPrevious) {
                    // For example, with a root of 2000 px and 1200 visible, 800 hidden exceeds
                    // 500, so the child gets 1200.
                    val fullHeight = child.rootView.height
                    // More than a quarter of the root hidden counts as the keyboard being up.
                    child.layoutParams.height =
                        if (fullHeight - usableHeight > fullHeight / 4) usableHeight else fullHeight
                    child.requestLayout()
                    // The listener acts only when the visible height changes, so the requestLayout
                    // it triggers does not loop.
                    usableHeightPrevious = usableHeight
                }
            }
        }
    }
}
