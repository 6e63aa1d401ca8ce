/*
 * Drives a paged media display: it schedules timed jumps to the next item, moves on when a video
 * ends, keeps a pause flag, and plays, pauses or resumes the Media3 Player of the current page.
 * Every page lookup goes through the delegate, which supplies the current position, the view
 * holder lookup, a shared Handler and the two teardown flags. Every player access first checks
 * those flags through isSafeForPlayer. Timed switches run on a main-looper Handler owned here,
 * while player retries are posted on the delegate's handler.
 */
package com.obsavia.tvdisplay

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.Player

/**
 * PlaybackController - 播放控制器
 * 
 * 职责：
 * 1. 自动播放控制
 * 2. 播放状态管理
 */
class PlaybackController(private val delegate: PlaybackControllerDelegate) {

    companion object {
        private const val TAG = "PlaybackController"
    }

    // 自动播放
    private var autoPlayRunnable: Runnable? = null
    
    // 播放状态
    var isPaused = false
    /**
     * Set to wall-clock milliseconds only by startAutoPlayExternal, just before the delegate
     * refreshes its status.
     */
    var playbackStartTime = 0L
    
    // 视频自动切换
    private var videoAutoSwitchHandler: Handler? = null
    /**
     * Only one pending switch exists at a time: scheduling cancels first, and cancelling clears
     * both fields, so the next schedule builds a fresh main-looper Handler.
     */
    private var videoAutoSwitchRunnable: Runnable? = null

    /**
     * 停止自动播放
     */
    fun stopAutoPlay() {
        // This removes callbacks only from the delegate's handler; the timed video switch lives on
        // its own handler and is cleared by cancelVideoAutoSwitch.
        autoPlayRunnable?.let { delegate.handler.removeCallbacks(it) }
    }

    /**
     * 延迟指定时间后自动切换到下一项
     */
    fun scheduleVideoAutoSwitch(delayMs: Long) {
        // Cancelling first stops an earlier timer from also firing, which would skip ahead two
        // items.
        cancelVideoAutoSwitch()
        if (videoAutoSwitchHandler == null) {
            videoAutoSwitchHandler = Handler(Looper.getMainLooper())
        }
        // For example, delayMs 15000 calls navigateToNext once, 15 s later, on the main thread.
        videoAutoSwitchRunnable = Runnable {
            delegate.navigateToNext()
        }
        videoAutoSwitchHandler!!.postDelayed(videoAutoSwitchRunnable!!, delayMs)
    }

    /**
     * 取消视频自动切换
     */
    fun cancelVideoAutoSwitch() {
        videoAutoSwitchRunnable?.let { videoAutoSwitchHandler?.removeCallbacks(it) }
        videoAutoSwitchRunnable = null
        videoAutoSwitchHandler = null
    }

    /**
     * 视频播放完成，自动切换到下一项
     */
    fun onVideoPlaybackEnded() {
        // The flag check runs when the posted action executes, so a teardown between the end event
        // and that moment blocks navigation.
        delegate.runOnUiThread {
            if (isSafeForPlayer()) {
                delegate.navigateToNext()
            }
        }
    }

    /**
     * 检查是否安全访问播放器（Activity未销毁时才可以）
     */
    fun isSafeForPlayer(): Boolean {
        // Both delegate flags must be false for any player access to go ahead.
        return !delegate.isExplicitlyDestroying && !delegate.isReleased
    }

    /**
     * 外部调用启动自动播放
     */
    fun startAutoPlayExternal() {
        stopAutoPlay()
        cancelVideoAutoSwitch()
        playbackStartTime = System.currentTimeMillis()
        delegate.updateStatus()
    }

    /**
     * 外部调用切换暂停
     */
    fun togglePauseExternal() {
        // Pausing drops pending timers; unpausing only asks the delegate to refresh and neither
        // restarts the player nor reschedules a switch.
        isPaused = !isPaused
        if (isPaused) {
            stopAutoPlay()
            cancelVideoAutoSwitch()
        } else {
            delegate.updateStatus()
        }
    }

    /**
     * 确保当前视频播放器在播放
     */
    fun ensureCurrentVideoPlaying(retryCount: Int = 0) {
        if (!isSafeForPlayer()) {
            Log.d(TAG, "[Always] Activity已销毁或ViewHolder已释放，跳过")
            return
        }
        
        try {
            val currentViewHolder = delegate.getVideoViewHolder(delegate.currentPosition)
            if (currentViewHolder != null) {
                val player = currentViewHolder.player
                if (player != null) {
                    // 仅用于探测播放器是否仍可访问
                    val isPlayerValid = try {
                        // Reading playbackState, and isPlaying when idle, serves as a probe; an
                        // exception marks the player unusable so playWhenReady is left alone.
                        if (player.playbackState == Player.STATE_IDLE) {
                            player.isPlaying
                        }
                        true
                    } catch (e: Exception) {
                        false
                    }
                    
                    // Only playWhenReady is raised; prepare and play are not called here.
                    if (isPlayerValid && !player.playWhenReady) {
                        player.playWhenReady = true
                        Log.d(TAG, "[Always] 恢复视频播放")
                    }
                }
            } else if (retryCount < 5) {
                // Linear backoff: retries 0 to 4 wait 200, 400, 600, 800 and 1000 ms, 3 s in
                // total, then the method gives up.
                val delay = (retryCount + 1) * 200L
                Log.d(TAG, "[Always] ViewHolder尚未就绪，${delay}ms后重试 (${retryCount + 1}/5)")
                delegate.handler.postDelayed({
                    // The flags are re-checked at run time because teardown may happen during the
                    // delay.
                    if (isSafeForPlayer()) {
                        ensureCurrentVideoPlaying(retryCount + 1)
                    }
                }, delay)
            } else {
                Log.e(TAG, "[Always] ViewHolder 重试耗尽，视频可能无法自动播放")
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Always] ensureCurrentVideoPlaying 异常", e)
            // The exception path waits a fixed 250 ms and shares retryCount with the null-holder
            // path, so mixed failures end sooner.
            if (retryCount < 4) {
                delegate.handler.postDelayed({
                    if (isSafeForPlayer()) {
                        ensureCurrentVideoPlaying(retryCount + 1)
                    }
                }, 250L)
            } else {
                Log.e(TAG, "[Always] 异常重试耗尽，视频可能无法自动播放", e)
            }
        }
    }

    /**
     * 暂停当前页面视频播放器
     */
    fun pauseCurrentVideo() {
        if (!isSafeForPlayer()) {
            Log.d(TAG, "[Pause] Activity已销毁或ViewHolder已释放，跳过")
            return
        }
        
        try {
            val currentViewHolder = delegate.getVideoViewHolder(delegate.currentPosition)
            if (currentViewHolder != null) {
                val player = currentViewHolder.player
                if (player != null) {
                    val isPlayerValid = try {
                        player.playbackState
                        true
                    } catch (e: Exception) {
                        false
                    }
                    // A player that is playing, or still buffering to play, is paused.
                    if (isPlayerValid && player.playWhenReady) {
                        player.pause()
                        Log.d(TAG, "[Pause] 已暂停视频播放器")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Pause] pauseCurrentVideo 异常", e)
        }
    }

    /**
     * 恢复当前页面视频播放器
     */
    fun resumeCurrentVideo() {
        if (!isSafeForPlayer()) {
            Log.d(TAG, "[Resume] Activity已销毁或ViewHolder已释放，跳过")
            return
        }
        
        try {
            val currentViewHolder = delegate.getVideoViewHolder(delegate.currentPosition)
            if (currentViewHolder != null) {
                val player = currentViewHolder.player
                if (player != null) {
                    val isPlayerValid = try {
                        player.playbackState
                        true
                    } catch (e: Exception) {
                        false
                    }
                    if (isPlayerValid) {
                        // The player is resumed whatever its current state; an exception here is
                        // logged and not retried.
                        player.playWhenReady = true
                        player.play()
                        Log.d(TAG, "[Resume] 已恢复视频播放器")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "[Resume] resumeCurrentVideo 异常", e)
        }
    }
}
