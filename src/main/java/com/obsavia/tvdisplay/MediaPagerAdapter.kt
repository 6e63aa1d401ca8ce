/*
 * Shows a list of image and video tasks as pages, one RecyclerView item per task, picking a layout
 * from the task's type. Images load through Glide and videos through a Media3 ExoPlayer. Each
 * source is either a cached local file or a URL resolved against the API base. When no cached file
 * exists, both kinds start the activity's download-while-playing and switch to the local file in
 * its callback. Recycling clears Glide loads and releases players. Every deferred callback checks
 * the activity's state before touching views or players.
 */
package com.obsavia.tvdisplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.File

/**
 * The order of items is the page order, and every position lookup indexes this list. imageMaxWidth
 * and imageMaxHeight cap the decoded size of non-tile images only.
 */
class MediaPagerAdapter(
    private val activity: DisplayActivity,
    private val items: List<ImageTask>,
    private val imageMaxWidth: Int,
    private val imageMaxHeight: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "MediaPagerAdapter"
    }

    /**
     * Any task whose type is not exactly "video" gets the image layout, including a null or
     * unknown type.
     */
    private val viewTypeImage = 0
    private val viewTypeVideo = 1

    override fun getItemViewType(position: Int): Int {
        return if (items[position].type == "video") viewTypeVideo else viewTypeImage
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == viewTypeVideo) {
            val view = activity.layoutInflater.inflate(R.layout.item_video, parent, false)
            VideoViewHolder(view)
        } else {
            val view = activity.layoutInflater.inflate(R.layout.item_image, parent, false)
            ImageViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val task = items[position]
        when (holder) {
            is ImageViewHolder -> bindImage(holder, task)
            is VideoViewHolder -> holder.bind(task)
        }
        // Runs on every bind, including rebinds of the same position, so the activity's preloading
        // must tolerate repeated calls.
        activity.preloadNearbyMedia(position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Images have their Glide request cleared so a late result cannot land on a view that is
        // reused for another task. Videos release their player so the decoder is freed while the
        // holder waits in the pool.
        when (holder) {
            is ImageViewHolder -> {
                try {
                    // 检查 Activity 是否仍然有效，避免在 Activity 销毁后调用 Glide
                    if (!activity.isExplicitlyDestroying) {
                        Glide.with(activity).clear(holder.target)
                    }
                } catch (e: Exception) {
                    // Activity 已销毁，忽略异常
                    Log.w(TAG, "Glide.clear 异常（可能Activity已销毁）", e)
                }
            }
            is VideoViewHolder -> {
                holder.releasePlayer()
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Prefers the cached file and falls back to the remote URL. When the task has neither, it
     * returns before anything is loaded and the view keeps its previous content. After a remote
     * load it registers a download and rebinds itself once the file arrives.
     */
    private fun bindImage(holder: ImageViewHolder, task: ImageTask) {
        // A load still running for the task this holder showed before is cancelled, so its late
        // result cannot replace this task's image.
        Glide.with(activity).clear(holder.target)
        val localFile = activity.cacheManager.getLocalFile(task)
        val glideRequest = if (localFile != null) {
            Glide.with(activity).load(localFile)
        } else {
            val url = task.imageUrl ?: return
            // Any URL starting with "http" (which covers "https") is used as is. Any other URL is
            // appended to the API base, so "/a.jpg" becomes base + "/a.jpg".
            val fullUrl = if (url.startsWith("http")) url else TVDisplayApplication.getInstance().getApiBaseUrl() + url
            Glide.with(activity).load(fullUrl)
        }

        // A task without a fit mode is treated as "cover".
        val fitMode = task.fitMode ?: "cover"

        // tile 模式需要加载 Bitmap 用于 BitmapShader 平铺
        if (fitMode == "tile") {
            // Tiling needs a Bitmap for the shader, so a separate asBitmap request is built here
            // and the method returns after it. The placeholder, error drawable, size cap and later
            // download step below are therefore not applied to tile mode.
            val bitmapRequest: RequestBuilder<Bitmap> = if (localFile != null) {
                Glide.with(activity).asBitmap().load(localFile)
            } else {
                val url = task.imageUrl ?: return
                val fullUrl = if (url.startsWith("http")) url else TVDisplayApplication.getInstance().getApiBaseUrl() + url
                Glide.with(activity).asBitmap().load(fullUrl)
            }
            // The bitmap is decoded at full size, so each tile keeps its native pixel size.
            holder.target = bitmapRequest.into(object : CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // The drawable draws a rectangle the size of its bounds, filled by a
                        // REPEAT shader. The bitmap therefore repeats from the top-left in both
                        // directions instead of being scaled.
                        val tileDrawable = object : Drawable() {
                            val paint = Paint().apply {
                                shader = BitmapShader(
                                    resource,
                                    Shader.TileMode.REPEAT,
                                    Shader.TileMode.REPEAT
                                )
                            }
                            override fun draw(canvas: Canvas) {
                                canvas.drawRect(0f, 0f, bounds.width().toFloat(), bounds.height().toFloat(), paint)
                            }
                            override fun setAlpha(alpha: Int) { paint.alpha = alpha }
                            override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
                            @Suppress("DEPRECATION")
                            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
                        }
                        holder.imageView.setImageDrawable(tileDrawable)
                        // FIT_XY stretches the drawable's bounds to the whole view, which lets the
                        // shader fill every pixel. The drawable has no intrinsic size, so other
                        // scale types would not size it to the view.
                        holder.imageView.scaleType = ImageView.ScaleType.FIT_XY
                        val rotation = task.imageRotation ?: activity.currentRotation
                        val flipH = task.flipH ?: 0
                        val flipV = task.flipV ?: 0
                        activity.applyImageTransform(holder.imageView, rotation, flipH, flipV)
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
            return
        }

        // The placeholder and error drawables are solid colors. The override caps decoding at the
        // adapter's maximum size, so large images are downsampled before display.
        var request = glideRequest
            .placeholder(ColorDrawable(0xFF443F37.toInt()))
            .error(ColorDrawable(0xFFDC2626.toInt()))
            .override(imageMaxWidth, imageMaxHeight)

        // Only "cover" crops. Every other mode, including top, bottom, left and right, starts from
        // fitCenter and may be re-aligned with a matrix by applyFitMode.
        if (fitMode == "cover") {
            request = request.centerCrop()
        } else {
            request = request.fitCenter()
        }

        holder.target = request.into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    holder.imageView.setImageDrawable(resource)
                    // 优先用单图旋转，否则用当前旋转
                    val rotation = task.imageRotation ?: activity.currentRotation
                    val flipH = task.flipH ?: 0
                    val flipV = task.flipV ?: 0
                    // The rotation and flip are applied before the fit mode, so applyFitMode
                    // measures the view after the activity has changed it.
                    activity.applyImageTransform(holder.imageView, rotation, flipH, flipV)
                    // top/bottom/left/right 用 Matrix 对齐
                    applyFitMode(holder.imageView, fitMode)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })

        if (localFile == null) {
            // The callback's file argument is ignored because rebinding looks the file up again.
            // If getLocalFile now returns it, the local branch is taken and no second download is
            // registered.
            activity.downloadWhilePlaying(task) { _ ->
                // 下载完成后检查 Activity 状态
                if (!activity.isSafeForPlayer()) {
                    Log.d(TAG, "图片下载回调已取消：Activity已销毁，imageId=${task.imageId}")
                    return@downloadWhilePlaying
                }
                // A holder recycled or rebound to another page meanwhile is left alone.
                if (items.getOrNull(holder.bindingAdapterPosition) != task) return@downloadWhilePlaying
                bindImage(holder, task)  // 重新绑定，切换到本地文件
                Log.d(TAG, "图片切换到本地文件：imageId=${task.imageId}")
            }
        }
    }

    /**
     * Aligns the image to one edge for the modes "top", "bottom", "left" and "right". The image is
     * scaled to fill the view, as in cover, and then shifted. It does nothing when the view or
     * drawable has no size yet, which is the case before layout.
     */
    fun applyFitMode(imageView: ImageView, fitMode: String) {
        // These modes are already fully handled by Glide transforms or the tile drawable.
        if (fitMode == "center" || fitMode == "cover" || fitMode == "tile" || fitMode == "contain") return
        // 如果已经设置了 MATRIX scaleType，不重复设置
        if (imageView.scaleType == ImageView.ScaleType.MATRIX) return
        val drawable = imageView.drawable ?: return
        val dw = drawable.intrinsicWidth.toFloat()
        val dh = drawable.intrinsicHeight.toFloat()
        val vw = imageView.width.toFloat()
        val vh = imageView.height.toFloat()
        if (dw <= 0 || dh <= 0 || vw <= 0 || vh <= 0) return

        // Taking the larger ratio makes the image cover both dimensions. For a 100x50 image in a
        // 200x200 view, the scale is max(2, 4) = 4, giving 400x200.
        val scale = Math.max(vw / dw, vh / dh)
        val matrix = Matrix()
        matrix.setScale(scale, scale)

        val scaledW = dw * scale
        val scaledH = dh * scale
        val dx = (vw - scaledW) / 2
        val dy = (vh - scaledH) / 2

        // 应用位移
        val finalDx = when (fitMode) {
            "left" -> 0f
            "right" -> vw - scaledW
            else -> dx
        }
        val finalDy = when (fitMode) {
            "top" -> 0f
            "bottom" -> vh - scaledH
            else -> dy
        }

        matrix.postTranslate(finalDx, finalDy)
        imageView.imageMatrix = matrix
        imageView.scaleType = ImageView.ScaleType.MATRIX
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.iv_image)
        /** The Glide target of the last load, which clearing the view alone does not cancel. */
        var target: Target<*>? = null
    }

    /**
     * Holds at most one player at a time. isPlayingLocal records whether the current source is the
     * cached file. The listener is kept in a field so it can be detached before release and
     * reattached to a rebuilt player.
     */
    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val playerView: PlayerView = itemView.findViewById(R.id.player_view)
        var player: ExoPlayer? = null
        var isPlayingLocal = false
        private var playerListener: Player.Listener? = null

        /**
         * 创建启用解码器回退的 RenderersFactory
         */
        private fun createRenderersFactory(context: Context): DefaultRenderersFactory {
            // With fallback enabled, a decoder that fails to initialize is skipped and the next
            // available decoder is tried.
            return DefaultRenderersFactory(context).apply {
                // 启用解码器回退：如果初始化失败，尝试下一个可用的解码器
                setEnableDecoderFallback(true)
            }
        }

        /**
         * 创建并初始化 ExoPlayer 实例
         * 用于 bind() 和 switchToLocalFile() 共用
         */
        private fun buildPlayer(context: Context): ExoPlayer {
            val renderersFactory = createRenderersFactory(context)
            return ExoPlayer.Builder(context, renderersFactory).build()
        }

        /**
         * Builds a fresh player, sets its rotation, volume and source, starts playback, then
         * attaches one listener. That listener handles looping, advancing, error recovery and
         * unmuting.
         */
        fun bind(task: ImageTask) {
            // 先释放旧 player 和 listener
            releasePlayer()
            isPlayingLocal = false

            // 用自定义 RenderersFactory 创建 player
            player = buildPlayer(itemView.context)
            playerView.player = player

            // 旋转优先级：单图旋转 > 屏幕旋转 > 当前旋转
            val effectiveRotation = when {
                task.imageRotation != null -> task.imageRotation
                activity.screenRotation != 0 -> activity.screenRotation
                else -> activity.currentRotation
            }
            if (effectiveRotation != 0) {
                playerView.rotation = effectiveRotation.toFloat()
            } else {
                playerView.rotation = 0f
            }

            val isAlwaysMode = task.displayMode == "always"
            val isSingleItem = items.size == 1

            // Pages in a rotation start muted. onIsPlayingChanged raises the volume to 1 once
            // playback actually begins.
            if (!isAlwaysMode && !isSingleItem) {
                player!!.volume = 0f
            }

            val localFile = activity.cacheManager.getLocalFile(task)
            if (localFile != null) {
                isPlayingLocal = true
                player!!.setMediaItem(MediaItem.fromUri(Uri.fromFile(localFile)))
                Log.d(TAG, "视频播放本地文件：imageId=${task.imageId}")
            } else {
                val url = task.imageUrl ?: return
                val fullUrl = if (url.startsWith("http")) url else TVDisplayApplication.getInstance().getApiBaseUrl() + url
                player!!.setMediaItem(MediaItem.fromUri(fullUrl))
                Log.d(TAG, "视频播放远程URL（边播边下载）：imageId=${task.imageId}")

                // The download callback replaces the streaming player with one reading the local
                // file, resuming at the same position, while this holder still shows the task.
                // downloadWhilePlaying runs it only while the activity is safe for players.
                activity.downloadWhilePlaying(task) { downloadedFile ->
                    if (items.getOrNull(bindingAdapterPosition) == task) switchToLocalFile(downloadedFile, task)
                }
            }

            // "always" mode or a single-item list loops the one video. The ENDED handling below is
            // a backup in case the loop does not take effect.
            if (isAlwaysMode || isSingleItem) {
                player!!.repeatMode = Player.REPEAT_MODE_ONE
            }

            // Setting playWhenReady before prepare makes playback begin as soon as enough data is
            // buffered.
            player!!.playWhenReady = true
            player!!.prepare()

            playerListener = object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Both ENDED and IDLE post a task, but only ENDED leads to any action. Posting
                    // defers the work so the activity's state can be rechecked on the handler.
                    if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                        activity.handler.post {
                            // 回调中检查 Activity 状态
                            if (!activity.isSafeForPlayer()) return@post
                            if (state == Player.STATE_ENDED) {
                                // bindingAdapterPosition is read when the task runs. If the holder
                                // is no longer bound, it is -1, getOrNull returns null, and the
                                // task stops.
                                val item = items.getOrNull(bindingAdapterPosition) ?: return@post

                                val isAlwaysMode = item.displayMode == "always"
                                val isSingleItem = items.size == 1

                                if (isAlwaysMode || isSingleItem) {
                                    // REPEAT_MODE_ONE 未生效时的兜底手动重新播放
                                    activity.handler.postDelayed({
                                        // 延迟回调中再次检查 Activity 状态
                                        if (!activity.isSafeForPlayer()) return@postDelayed
                                        try {
                                            val p = player ?: return@postDelayed
                                            // 仅在仍处于 ENDED 状态时手动重播
                                            if (p.playbackState == Player.STATE_ENDED) {
                                                Log.d(TAG, "[Always] REPEAT_MODE_ONE 未生效，手动 seekTo(0)")
                                                p.seekTo(0)
                                                p.playWhenReady = true
                                                p.play()
                                            }
                                        } catch (e: Exception) {
                                            Log.w(TAG, "[Always] 手动重新播放失败", e)
                                        }
                                    }, 300L)
                                } else {
                                    // Only items with a duration of zero or less advance when the
                                    // video ends. Items with a positive duration are not advanced
                                    // from here.
                                    if (item.duration <= 0) {
                                        activity.navigateToNext()
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "ExoPlayer播放错误：${error.errorCodeName}, msg=${error.message}", error)
                    activity.handler.post {
                        // 回调中检查 Activity 状态
                        if (!activity.isSafeForPlayer()) {
                            Log.d(TAG, "onPlayerError 回调已忽略：Activity已销毁")
                            return@post
                        }

                        val item = items.getOrNull(bindingAdapterPosition) ?: return@post

                        // The first error on a local file retries the remote URL with the same
                        // player and listener. Because isPlayingLocal is then false, a second
                        // error takes the skip path.
                        if (isPlayingLocal && item.imageUrl != null) {
                            // 本地文件失败，回退到远程URL播放
                            Log.w(TAG, "本地文件播放失败，尝试远程URL恢复：imageId=${item.imageId}")
                            isPlayingLocal = false
                            val fullUrl = if (item.imageUrl.startsWith("http")) item.imageUrl
                            else TVDisplayApplication.getInstance().getApiBaseUrl() + item.imageUrl
                            // 重新设置 MediaItem 并播放（不重新创建 player，保留 listener）
                            player?.apply {
                                try {
                                    setMediaItem(MediaItem.fromUri(fullUrl))
                                    prepare()
                                    val isAlwaysMode = item.displayMode == "always"
                                    val isSingleItem = items.size == 1
                                    // The volume follows the same rule as bind: audible for
                                    // "always" or a single item, muted otherwise until playback
                                    // starts.
                                    volume = if (isAlwaysMode || isSingleItem) 1f else 0f
                                } catch (e: Exception) {
                                    Log.e(TAG, "恢复播放失败", e)
                                }
                            }
                        } else {
                            // 无法恢复，跳过当前，避免卡死
                            Log.w(TAG, "视频播放失败且无法恢复，跳到下一个：imageId=${item.imageId}")
                            // Skipping waits one second before asking the activity for the next
                            // page.
                            activity.handler.postDelayed({
                                // 延迟回调中再次检查 Activity 状态
                                if (!activity.isSafeForPlayer()) return@postDelayed
                                activity.navigateToNext()
                            }, 1000L)
                        }
                    }
                }

                // Each time playback starts, rotation pages are unmuted and the activity is asked
                // to preload the next media. For a holder that is no longer bound, the item is
                // null, so it counts as not "always" and is unmuted too.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    super.onIsPlayingChanged(isPlaying)
                    if (isPlaying) {
                        activity.handler.post {
                            // 回调中检查 Activity 状态
                            if (!activity.isSafeForPlayer()) return@post

                            val item = items.getOrNull(bindingAdapterPosition)

                            val isAlwaysMode = item?.displayMode == "always"
                            val isSingleItem = items.size == 1
                            if (!isAlwaysMode && !isSingleItem) {
                                player?.volume = 1f
                            }
                            activity.preloadNextMedia()
                        }
                    }
                }
            }
            // The listener is attached after prepare. State changes raised before this point are
            // not delivered to it.
            player!!.addListener(playerListener!!)
        }

        /**
         * 边播边下载完成后，切换到本地文件恢复播放
         * 保留原 Player 的 listener（播放结束监听不中断）
         */
        fun switchToLocalFile(localFile: File, task: ImageTask) {
            // Nothing is done without a live player or when the player is already on the local
            // file. Repeated download callbacks therefore cause at most one switch.
            val currentPlayer = player ?: return
            if (isPlayingLocal) return

            // 保存当前播放位置和状态
            val position = currentPlayer.currentPosition
            // Position, playing state and repeat mode are read before release, because a released
            // player cannot be queried. playWhenReady also counts a player that is still
            // buffering as playing.
            val wasPlaying = currentPlayer.playWhenReady
            val repeatMode = currentPlayer.repeatMode
            // 保留 listener 引用，切换后重新挂上
            val savedListener = playerListener

            // 释放原 player（保留 listener 引用）
            releasePlayerWithoutNullingListener()
            // Releasing here removes the listener from the old player but keeps the field, so the
            // same listener object is attached to the new player.
            isPlayingLocal = true

            // 重新创建 player
            player = buildPlayer(itemView.context)
            playerView.player = player
            // 恢复 listener（播放结束回调不会丢失）
            if (savedListener != null) {
                player!!.addListener(savedListener)
            }
            player!!.setMediaItem(MediaItem.fromUri(Uri.fromFile(localFile)))
            player!!.repeatMode = repeatMode
            player!!.prepare()
            // The seek is issued after prepare, so the new player resumes from the position the
            // streaming player had reached.
            player!!.seekTo(position)
            // 用 itemView 是否附加到父布局判断是否可见
            player!!.playWhenReady = wasPlaying && itemView.parent != null

            val isAlwaysMode = task.displayMode == "always"
            val isSingleItem = items.size == 1
            // Sound is on only when the player will play and the item is "always" or the only one.
            // For example, a rotation page that was playing starts at 0, and onIsPlayingChanged
            // then unmutes it.
            player!!.volume = if (player!!.playWhenReady && (isAlwaysMode || isSingleItem)) 1f else 0f

            Log.d(TAG, "视频切换到本地文件：imageId=${task.imageId}, position=${position}ms, repeatMode=${repeatMode}")
        }

        /**
         * Removing the listener before release stops release-time state changes from reaching it.
         * Nulling the field means a later switchToLocalFile finds no listener to reattach.
         */
        fun releasePlayer() {
            // 先解绑 listener，防止 release() 过程中触发回调
            playerListener?.let { player?.removeListener(it) }
            playerListener = null
            player?.release()
            player = null
            playerView.player = null
        }

        /**
         * 释放 player 但不清空 listener 引用（用于本地文件切换时恢复）
         */
        fun releasePlayerWithoutNullingListener() {
            playerListener?.let { player?.removeListener(it) }
            player?.release()
            player = null
            playerView.player = null
        }
    }
}
