/*
 * Promotion cards for the retail display, one per item, built from item_retail_promotion: the
 * product image (or a muted looping video when the item is a video), its emoji, name, price and
 * original price. In "grid" mode a card takes a cell of a three-column grid; in any other mode a
 * card fills the screen. Images are decoded at most maxWidth x maxHeight.
 */
package com.obsavia.tvdisplay

import android.content.Context
import android.graphics.Paint
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Cards are created by onCreateViewHolder and filled by onBindViewHolder, which reads items by
 * position. Each holder's video player is released before every bind and again when RecyclerView
 * recycles the holder, so a holder never keeps two players.
 */
class RetailAdapter(
    private val context: Context,
    private val items: List<PromotionItem>,
    private val mode: String,
    private val maxWidth: Int,
    private val maxHeight: Int
) : RecyclerView.Adapter<RetailAdapter.PromotionViewHolder>() {

    companion object {
        /**
         * RetailDisplayManager builds its GridLayoutManager with this same span count, so the row
         * arithmetic in onCreateViewHolder matches the grid that is actually laid out.
         */
        const val COLUMNS = 3
    }

    inner class PromotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivPromoImage: ImageView = itemView.findViewById(R.id.iv_promo_image)
        val pvPromoVideo: PlayerView = itemView.findViewById(R.id.pv_promo_video)
        val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji)
        val tvProductName: TextView = itemView.findViewById(R.id.tv_product_name)
        val tvPromoPrice: TextView = itemView.findViewById(R.id.tv_promo_price)
        val tvOriginalPrice: TextView = itemView.findViewById(R.id.tv_original_price)
        /**
         * This holds a player only while the card shows a video. It stays null for image cards.
         */
        var player: ExoPlayer? = null

        /**
         * Releasing the player frees its decoder. Detaching it from the PlayerView keeps the view
         * from pointing at a released player.
         */
        fun releasePlayer() {
            player?.release()
            player = null
            pvPromoVideo.player = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromotionViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_retail_promotion, parent, false)
        val params = view.layoutParams as ViewGroup.MarginLayoutParams
        if (mode == "grid") {
            // Rows share the height, so every card of the grid is on screen.
            val rows = ((items.size + COLUMNS - 1) / COLUMNS).coerceAtLeast(1)
            // Rows are the item count divided by COLUMNS, rounded up. For example, 7 items give (7
            // + 2) / 3 = 3 rows, so in a 1080-pixel-high parent each card gets 360 minus its
            // vertical margins. An empty list is still counted as one row.
            params.height = parent.height / rows - params.topMargin - params.bottomMargin
        } else {
            // Outside grid mode the list scrolls horizontally, so each card is made exactly as
            // wide as the parent minus its side margins, and one card fills the viewport.
            params.width = parent.width - params.leftMargin - params.rightMargin
        }
        return PromotionViewHolder(view)
    }

    override fun onBindViewHolder(holder: PromotionViewHolder, position: Int) {
        val item = items[position]
        // A recycled holder may still carry the player of the video it showed before, so that
        // player is dropped before any new content is set.
        holder.releasePlayer()
        holder.tvEmoji.text = item.productEmoji ?: ""
        // The product name falls back to the item's title.
        holder.tvProductName.text = item.productName ?: item.title
        holder.tvPromoPrice.text = item.price ?: ""
        holder.tvOriginalPrice.text = item.originalPrice ?: ""
        // The strike-through flag is added with a bitwise OR, so binding the same holder again
        // leaves the flags unchanged.
        holder.tvOriginalPrice.paintFlags = holder.tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        val videoUrl = item.videoUrl
        // A card shows video only when its type is "video" and its URL is present. A video item
        // with no URL falls through to the image branch.
        if (item.mediaType == "video" && !videoUrl.isNullOrEmpty()) {
            holder.ivPromoImage.visibility = View.GONE
            holder.pvPromoVideo.visibility = View.VISIBLE
            // The player is muted and repeats its single item. It starts on its own once prepare()
            // has finished buffering.
            holder.player = ExoPlayer.Builder(context).build().apply {
                volume = 0f
                repeatMode = Player.REPEAT_MODE_ONE
                setMediaItem(MediaItem.fromUri(Uri.parse(ApiClient.resolveUrl(videoUrl))))
                playWhenReady = true
                prepare()
            }
            holder.pvPromoVideo.player = holder.player
        } else {
            holder.pvPromoVideo.visibility = View.GONE
            holder.ivPromoImage.visibility = View.VISIBLE
            // Glide replaces any earlier request on the same ImageView, so a stale image load from
            // a previous binding cannot land on this card.
            Glide.with(context).load(ApiClient.resolveUrl(item.imageUrl))
                .override(maxWidth, maxHeight)
                .centerCrop()
                .into(holder.ivPromoImage)
        }
    }

    override fun onViewRecycled(holder: PromotionViewHolder) {
        super.onViewRecycled(holder)
        holder.releasePlayer()
    }

    override fun getItemCount(): Int = items.size
}
