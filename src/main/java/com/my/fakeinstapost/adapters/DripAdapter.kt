/*
 * Lists drawable resource ids as circular thumbnails and tracks one selected row. A tap stores the
 * tapped position in selectedPosition and rebinds all rows, so only that row gets the highlight
 * background. It then passes the id and position to onStickerSelected, which forwards them to the
 * hosting edit activity.
 */
package com.my.fakeinstapost.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.my.fakeinstapost.R
import com.my.fakeinstapost.activities.DripEditPhotoActivity
import com.my.fakeinstapost.utils.CircularImageView

open class DripAdapter(private val context: Context, stickerIds: List<Int>) :
        RecyclerView.Adapter<DripAdapter.OverlayViewHolder>() {
    private val stickerIds: List<Int>
    private val layoutInflater: LayoutInflater
    /**
     * -1 means no row is highlighted, because it matches no adapter position.
     */
    var selectedPosition=-1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OverlayViewHolder {
        val rowView = layoutInflater.inflate(R.layout.rowlayout_overlay, parent, false)
        return OverlayViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: OverlayViewHolder, position: Int) {
        Glide.with(context)
                .load(getItem(position))
                .into(holder.imgeffect)

        if(selectedPosition==position)
        {
            val draw = context.resources.getDrawable(R.drawable.highlight)
            holder.imgeffect.background = draw
        }
        else
        {
            // Clearing is needed because recycled holders would otherwise keep the highlight from
            // an earlier binding.
            holder.imgeffect.background = null
        }
    }



    override fun getItemCount(): Int {
        return stickerIds.size
    }

    fun getItem(position: Int): Int {
        return stickerIds[position]
    }

    /**
     * Ids of 0 are ignored. The context must be a DripEditPhotoActivity, or the cast throws.
     * Subclasses can override this to route the selection elsewhere.
     */
    open fun onStickerSelected(stickerId: Int,pos : Int) {
        if (stickerId != 0) {
            (context as DripEditPhotoActivity).setDrip(stickerId,pos)
        }
    }

    inner class OverlayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgeffect: CircularImageView

        init {
            imgeffect = itemView.findViewById(R.id.imgeffect)
            itemView.setOnClickListener {
                val stickerId = stickerIds[adapterPosition]
                // Read before notifyDataSetChanged, after which adapterPosition is NO_POSITION.
                val position = adapterPosition

                // Tapping the row that is already selected skips the rebind but still reports the
                // selection. Tapping row 5 while row 2 is selected sets 5 and rebinds, which moves
                // the highlight.
                if(adapterPosition!=selectedPosition)
                {
                    selectedPosition=adapterPosition
                    notifyDataSetChanged()
                }
                onStickerSelected(stickerId,position)
            }
        }
    }

    // data is passed into the constructor
    init {

        layoutInflater = LayoutInflater.from(context)
        this.stickerIds = stickerIds
    }
}
