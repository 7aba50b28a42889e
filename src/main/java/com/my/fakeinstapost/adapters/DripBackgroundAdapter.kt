package com.my.fakeinstapost.adapters

import android.content.Context
import com.my.fakeinstapost.activities.DripEditPhotoActivity

/**
 * Lists background drawables like DripAdapter; a tap passes the id and position to setBackground.
 */
class DripBackgroundAdapter(private val context: Context, stickerIds: List<Int>) :
        DripAdapter(context, stickerIds) {

    override fun onStickerSelected(stickerId: Int, pos: Int) {
        // Id 0 is ignored. The context must be a DripEditPhotoActivity, or the cast throws.
        if (stickerId != 0) {
            (context as DripEditPhotoActivity).setBackground(stickerId, pos)
        }
    }
}
