/*
 * Shows drawable resource ids as images in a RecyclerView and highlights at most one selected row.
 * A click stores the row position, rebinds every row so the old highlight clears, then passes that
 * row's id to the optional myClick listener.
 */
package com.myproject

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.commonlib.R

class EmojiAdapter(private val context: Context, private val stickerIds: List<Int>) :
    RecyclerView.Adapter<EmojiAdapter.OverlayViewHolder>() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * -1 matches no position, so no row starts highlighted.
     */
    var selectedPosition: Int = -1

    inner class OverlayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OverlayViewHolder {
        val view = layoutInflater.inflate(R.layout.rowlayout_overlay, parent, false)
        return OverlayViewHolder(view)
    }

    override fun onBindViewHolder(holder: OverlayViewHolder, position: Int) {
        Glide.with(context).load(getItem(position)).into(holder.itemView.findViewById<ImageView>(R.id.imgeffect))
        // Both branches set the background, because a recycled view may still carry another row's
        // highlight.
        if (selectedPosition == position)
            holder.itemView.findViewById<View>(R.id.viewSelected).setBackgroundResource(R.drawable.highlight)
        else
            holder.itemView.findViewById<View>(R.id.viewSelected).background = null

        holder.itemView.setOnClickListener {
            selectedPosition = position
            notifyDataSetChanged()
            if (myClick != null)
                myClick!!.onClick(stickerIds[position])
        }

    }

    override fun getItemCount(): Int {
        return stickerIds.size
    }

    private fun getItem(position: Int): Int {
        return stickerIds[position]
    }

    /**
     * Set by the host to receive clicked ids; while null, clicks only move the highlight.
     */
    var myClick: MyClick? = null

    interface MyClick {
        fun onClick(resource: Int)
    }
}
