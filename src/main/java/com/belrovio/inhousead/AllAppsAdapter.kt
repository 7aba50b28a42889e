/*
 * Shows a list of apps in a RecyclerView, each row with the app's name, rating and icon, and opens
 * the app's store page when a row is tapped. The order is fixed once in the constructor. Entries
 * with showontop equal to 1 come first, in their given order, and the rest follow shuffled.
 * Binding and the item count both read that one list.
 */
package com.belrovio.inhousead

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.my.fakeinstapost.R
import com.my.fakeinstapost.network.pojo.AllAppsPojo

class AllAppsAdapter(private val context: Context, allApps: List<AllAppsPojo>) :
    RecyclerView.Adapter<AllAppsAdapter.ViewHolder>() {

    /**
     * This list is filled once in init and never changed afterwards, so every position
     * RecyclerView passes indexes straight into it.
     */
    private val finalArr: MutableList<AllAppsPojo> = mutableListOf()

    init {
        // Pinned apps first, the rest in random order
        finalArr.addAll(allApps.filter { it.showontop == 1 })
        // Example: flags [0,1,0,1] put both flagged entries first in input order, then the other
        // two in a random order that can differ for each new adapter.
        finalArr.addAll(allApps.filter { it.showontop != 1 }.shuffled())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllAppsAdapter.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.activity_ad_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: AllAppsAdapter.ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvName).text = finalArr[position].name
        holder.itemView.findViewById<TextView>(R.id.tvRating).text =
            finalArr[position].rating.toString()

        // Glide loads the icon value into the row's ImageView without blocking the bind.
        Glide.with(context).load(finalArr[position].icon)
            .into(holder.itemView.findViewById<ImageView>(R.id.ivIcon))

        holder.itemView.setOnClickListener {
            // A market: URI is tried first so that an installed store app can open the details
            // page.
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=${finalArr[position].id}&referrer=utm_source%3Dinhouse")
                    )
                )
            } catch (anfe: Exception) {
                // This branch runs when starting the first intent throws, for example when no
                // activity handles the market: scheme. It opens the web details page with the same
                // id and referrer.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${finalArr[position].id}&referrer=utm_source%3Dinhouse")
                    )
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return finalArr.size
    }

    /**
     * The holder keeps no view fields, so onBindViewHolder looks up each view by id on every bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
