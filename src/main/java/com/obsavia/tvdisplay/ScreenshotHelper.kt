/*
 * Captures the current Activity window as a JPEG, uploads it for this device, keeps the last
 * capture time for interval checks, and removes files older than a day. captureAndUpload first
 * checks the interval with canCapture. It then calls capture and checks the device code, and hands
 * the file to ApiClient.uploadScreenshot. The capture time is stored only when that upload reports
 * success. capture tries four ways in turn: PixelCopy, then drawing the decor view, then
 * overlaying TextureView frames on a non-blank image, then taking a lone TextureView frame. Each
 * way is judged by the same five-point blank test. The PixelCopy wait uses object-level latch and
 * result fields that onPixelCopyFinished fills in.
 */
package com.obsavia.tvdisplay

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.PixelCopy
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 本地截图工具 - 截取当前画面并上传
 *
 * 1. 截图时间持久化到 SharedPreferences，用于间隔判定
 * 2. 直接通过API上传截图
 * 3. 可清理超过24小时的旧文件
 */
object ScreenshotHelper : PixelCopy.OnPixelCopyFinishedListener {

    private const val TAG = "ScreenshotHelper"
    // 最小截图间隔
    private const val MIN_INTERVAL_MS = 0L
    private const val SCREENSHOT_DIR = "screenshots"
    /**
     * JPEG quality passed to Bitmap.compress, on its 0–100 scale.
     */
    private const val SCREENSHOT_QUALITY = 85
    // SharedPreferences key: 上次截图时间
    const val KEY_LAST_SCREENSHOT_TIME = "last_screenshot_time"

    /** PixelCopy结果等待 */
    private var pixelCopyLatch: CountDownLatch? = null
    /**
     * Written by onPixelCopyFinished on the PixelCopy handler thread and read after the latch
     * wait. Each request resets it to ERROR_UNKNOWN first, so a timed-out wait never sees an
     * earlier SUCCESS.
     */
    private var pixelCopyResult = -1

    /**
     * The result is stored before countDown, so the thread waiting in await reads it once
     * released. The safe call ignores a callback that arrives after the latch was cleared.
     */
    override fun onPixelCopyFinished(copyResult: Int) {
        pixelCopyResult = copyResult
        pixelCopyLatch?.countDown()
    }

    /**
     * 判断是否可以截图（间隔控制）
     * @return true 如果距离上次截图已达到最小间隔
     */
    fun canCapture(): Boolean {
        val app = TVDisplayApplication.instance
        // A missing key reads as 0, so elapsed is the whole epoch time and the first capture
        // always passes.
        val lastTime = app.sharedPreferences.getLong(KEY_LAST_SCREENSHOT_TIME, 0L)
        val now = System.currentTimeMillis()
        val elapsed = now - lastTime
        val can = elapsed >= MIN_INTERVAL_MS
        Log.d(TAG, "canCapture: lastTime=$lastTime, now=$now, interval=${elapsed}ms, allowed=$can")
        return can
    }

    /**
     * 首次启动时判断是否需要立即截图（间隔判定）
     * @return true 如果距离上次截图已超过24小时
     */
    fun shouldCaptureOnStartup(): Boolean {
        val app = TVDisplayApplication.instance
        val lastTime = app.sharedPreferences.getLong(KEY_LAST_SCREENSHOT_TIME, 0L)
        val now = System.currentTimeMillis()
        val elapsed = now - lastTime
        // 86,400,000 ms is 24 hours. For example, a capture 23 hours ago gives 82,800,000 and
        // returns false, while 25 hours ago returns true.
        val should = elapsed >= 86_400_000L
        Log.d(TAG, "shouldCaptureOnStartup: lastTime=$lastTime, now=$now, should=$should")
        return should
    }

    /**
     * 记录截图时间
     */
    fun recordCaptureTime() {
        val app = TVDisplayApplication.instance
        app.sharedPreferences.edit()
            .putLong(KEY_LAST_SCREENSHOT_TIME, System.currentTimeMillis())
            .apply()
        // This reads the clock a second time, so the logged value can differ slightly from the one
        // stored.
        Log.d(TAG, "记录截图时间: ${System.currentTimeMillis()}")
    }

    /**
     * 执行截图并上传
     *
     * @param activity Activity引用
     * @param force 是否强制截图（忽略间隔限制）
     * @param callback 上传结果回调（true=成功）
     */
    fun captureAndUpload(activity: Activity, force: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        try {
            // force skips only the interval test; a failed capture or a missing device code still
            // ends with false.
            if (!force && !canCapture()) {
                Log.d(TAG, "captureAndUpload: 间隔未到，跳过")
                callback?.invoke(false)
                return
            }

            // capture runs on the calling thread, including a PixelCopy wait of up to 3 seconds.
            val file = capture(activity)
            if (file == null) {
                Log.w(TAG, "captureAndUpload: 截图失败，file=null")
                callback?.invoke(false)
                return
            }

            val app = TVDisplayApplication.instance
            val deviceCode = app.deviceCode
            // The file has already been written by this point. Without a device code it stays in
            // the directory until cleanupOldFiles removes it.
            if (deviceCode.isEmpty()) {
                Log.w(TAG, "captureAndUpload: 设备未激活")
                callback?.invoke(false)
                return
            }

            // The time is recorded only on success, so after a failed upload the previous time
            // still governs the next interval check.
            ApiClient.uploadScreenshot(deviceCode, file) { success ->
                if (success) {
                    Log.i(TAG, "captureAndUpload: 上传成功 ${file.name}")
                    // 记录截图时间
                    recordCaptureTime()
                } else {
                    Log.w(TAG, "captureAndUpload: 上传失败 ${file.name}")
                }
                callback?.invoke(success)
            }
        } catch (e: Exception) {
            // Any exception raised before the upload is handed off, such as from reading
            // preferences, reports false to the caller.
            Log.e(TAG, "captureAndUpload 异常", e)
            callback?.invoke(false)
        }
    }

    /**
     * 清理超过24小时的旧截图文件
     *
     * @param activity Activity引用（用于获取文件目录）
     */
    fun cleanupOldFiles(activity: Activity) {
        try {
            // Same directory that capture writes into.
            val dir = File(activity.filesDir, SCREENSHOT_DIR)
            if (!dir.exists()) return

            // listFiles gives null when the path cannot be listed, and then nothing is deleted.
            val files = dir.listFiles() ?: return
            val now = System.currentTimeMillis()

            var removed = 0
            for (file in files) {
                // The comparison is strict, so a file exactly 24 hours old survives. removed
                // counts every file chosen, whatever delete returns.
                if (now - file.lastModified() > 86_400_000L) {
                    Log.d(TAG, "cleanupOldFiles: 删除 ${file.name}")
                    file.delete()
                    removed++
                }
            }
            if (removed > 0) {
                Log.i(TAG, "cleanupOldFiles: 已清理 $removed 个旧文件")
            }
        } catch (e: Exception) {
            Log.e(TAG, "cleanupOldFiles 异常", e)
        }
    }

    /**
     * 同步截图（在当前线程执行）
     *
     * 多策略：PixelCopy → view.draw() → TextureView合成 → 纯TextureView截取。
     * TextureView通过getLocationOnScreen定位，独立获取的帧用Canvas.drawBitmap绘制到对应位置。
     *
     * @param activity Activity引用
     * @return 截图文件，失败返回null
     */
    fun capture(activity: Activity): File? {
        return try {
            val window = activity.window
            val decorView = window.decorView

            // A decor view that has not been laid out has zero size, and creating a bitmap with a
            // zero dimension would throw.
            if (decorView.width <= 0 || decorView.height <= 0) {
                Log.w(TAG, "View尺寸无效: ${decorView.width}x${decorView.height}")
                return null
            }

            // 策略1（最优先）：PixelCopy截取整个Window
            var bitmap: Bitmap? = null
            try {
                // Returns null both when the copy fails and when it succeeds but looks blank, so
                // either case falls through to view.draw().
                bitmap = captureWithPixelCopy(window, decorView)
            } catch (e: Exception) {
                Log.w(TAG, "PixelCopy异常: ${e.message}")
            }

            // 策略2：view.draw() — 兜底
            if (bitmap == null) {
                Log.w(TAG, "PixelCopy失败/空白，降级为view.draw()")
                try {
                    bitmap = captureWithDraw(decorView)
                } catch (e: Exception) {
                    Log.w(TAG, "view.draw()异常: ${e.message}")
                }
            }

            // 策略3：TextureView合成 — 在已得到的bitmap上叠加TextureView独立帧
            // 仅在bitmap非空白时才执行
            if (bitmap != null && !isBitmapBlank(bitmap)) {
                try {
                    bitmap = compositeTextureViews(decorView, bitmap)
                } catch (e: Exception) {
                    Log.w(TAG, "TextureView合成异常: ${e.message}")
                }
            }

            // 策略4：纯TextureView截取 — 最后兜底（bitmap仍为空白时）
            if (bitmap == null || isBitmapBlank(bitmap)) {
                // The blank bitmap is released before searching for a TextureView frame, which
                // then covers only that view's area.
                bitmap?.recycle()
                Log.w(TAG, "所有合成策略失败，尝试纯TextureView.getBitmap()")
                try {
                    bitmap = captureTextureViewContent(decorView)
                } catch (e: Exception) {
                    Log.w(TAG, "TextureView.getBitmap()异常: ${e.message}")
                    bitmap = null
                }
            }

            if (bitmap == null) {
                Log.w(TAG, "所有截图策略均失败")
                return null
            }

            // 缩放到合理尺寸（1280x720以内）
            val maxWidth = 1280f
            val maxHeight = 720f
            // The smaller ratio keeps the aspect ratio, and the cap of 1 prevents enlarging. For
            // example, 1920x1080 gives min(0.667, 0.667, 1) and becomes 1280x720, while 1000x600
            // gives 1 and is kept as is.
            val scale = minOf(maxWidth / bitmap.width, maxHeight / bitmap.height, 1f)
            if (scale < 1f) {
                val newWidth = (bitmap.width * scale).toInt()
                val newHeight = (bitmap.height * scale).toInt()
                val scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
                bitmap.recycle()
                bitmap = scaled
            }

            val dir = File(activity.filesDir, SCREENSHOT_DIR)
            if (!dir.exists()) dir.mkdirs()

            // The name is based on the millisecond clock, which makes files sortable by capture
            // time.
            val file = File(dir, "screenshot_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, SCREENSHOT_QUALITY, out)
            }
            // Only the bitmap memory is released here; the JPEG stays on disk for the upload and
            // for later cleanup.
            bitmap.recycle()

            Log.d(TAG, "截图完成: ${file.length()} bytes")
            file
        } catch (e: Exception) {
            Log.e(TAG, "截图失败", e)
            null
        }
    }

    /**
     * 检测bitmap是否为纯黑或纯单色（判断截图是否有效）
     *
     * 采样四角+中心点，如果所有点颜色高度一致（要么全黑, 要么全相同单色），判定为"空白"。
     */
    private fun isBitmapBlank(bitmap: Bitmap): Boolean {
        val w = bitmap.width
        val h = bitmap.height
        // This return also keeps getPixel from being called with negative coordinates.
        if (w <= 0 || h <= 0) return true

        // 采样5个点：左上、右上、左下、右下、中心
        val samples = intArrayOf(
            bitmap.getPixel(0, 0),
            bitmap.getPixel(w - 1, 0),
            bitmap.getPixel(0, h - 1),
            bitmap.getPixel(w - 1, h - 1),
            bitmap.getPixel(w / 2, h / 2)
        )

        // 检查是否全黑
        val allBlack = samples.all {
            // Each channel must be under 5, so RGB(3,4,2) counts as black; alpha is not checked.
            Color.red(it) < 5 && Color.green(it) < 5 && Color.blue(it) < 5
        }
        if (allBlack) {
            Log.w(TAG, "isBitmapBlank: 检测到全黑bitmap → PixelCopy疑似空白")
            return true
        }

        // 检查是否全单色
        val first = samples[0]
        val r0 = Color.red(first)
        val g0 = Color.green(first)
        val b0 = Color.blue(first)
        // Every sample is compared with the top-left one, allowing a difference under 10 per
        // channel. For example, (200,200,200) and (208,195,200) match. A real image whose five
        // sampled points all fall on a uniform background is therefore also treated as blank.
        val allSame = samples.all {
            Math.abs(Color.red(it) - r0) < 10 &&
            Math.abs(Color.green(it) - g0) < 10 &&
            Math.abs(Color.blue(it) - b0) < 10
        }
        if (allSame) {
            Log.w(TAG, "isBitmapBlank: 检测到纯色bitmap (R=$r0 G=$g0 B=$b0) → PixelCopy疑似空白")
            return true
        }

        return false
    }

    /**
     * 在截取的bitmap副本上用TextureView独立帧进行合成
     *
     * 找到所有TextureView，用textureView.getBitmap()获取其独立帧，
     * 然后通过Canvas.drawBitmap绘制到getLocationOnScreen得到的坐标位置。
     *
     * @param rootView decorView
     * @param baseBitmap 已截取到的bitmap
     * @return 合成后的bitmap（baseBitmap的可变副本）
     */
    private fun compositeTextureViews(rootView: View, baseBitmap: Bitmap): Bitmap {
        // The copy is mutable, so Canvas can draw on it, and the base bitmap is left untouched.
        val resultBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(resultBitmap)
        // A one-element array lets every recursive call add to the same count.
        val count = intArrayOf(0)  // 记录合成了多少个TextureView

        findAndComposite(resultBitmap, canvas, count, rootView, 0, 0)

        Log.d(TAG, "TextureView合成完成: 合成了 ${count[0]} 个TextureView")
        return resultBitmap
    }

    /**
     * 递归查找TextureView，获取独立帧并绘制到bitmap上
     */
    private fun findAndComposite(bitmap: Bitmap, canvas: Canvas, counter: IntArray,
                                  view: View, parentX: Int, parentY: Int) {
        val location = IntArray(2)
        // These screen coordinates are used directly as bitmap coordinates. That lines up with the
        // PixelCopy image, whose source rect starts at the decor view's screen position, when that
        // position is the screen origin.
        view.getLocationOnScreen(location)
        val absX = location[0]
        val absY = location[1]

        if (view is TextureView) {
            if (view.isAvailable && view.width > 0 && view.height > 0) {
                try {
                    val frame = view.bitmap
                    // Blank frames are skipped so they do not paint over content already in the
                    // base image.
                    if (frame != null && !isBitmapBlank(frame)) {
                        val drawW = view.width
                        val drawH = view.height
                        // 确保不超出bitmap边界
                        val destX = absX.coerceIn(0, bitmap.width - 1)
                        val destY = absY.coerceIn(0, bitmap.height - 1)
                        val clampW = minOf(drawW, bitmap.width - destX)
                        val clampH = minOf(drawH, bitmap.height - destY)

                        if (clampW > 0 && clampH > 0) {
                            canvas.drawBitmap(frame,
                                Rect(0, 0, clampW, clampH),
                                Rect(destX, destY, destX + clampW, destY + clampH),
                                null)
                            counter[0]++
                            Log.d(TAG, "合成TextureView: 位置=($destX,$destY), 大小=${clampW}x${clampH}")
                        }
                        // Each frame is a fresh bitmap from TextureView.getBitmap, released once
                        // drawn.
                        frame.recycle()
                    } else {
                        frame?.recycle()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "合成TextureView异常: ${e.message}")
                }
            }
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                // Every child is visited, so all TextureViews are drawn, with later ones in tree
                // order painted over earlier ones.
                findAndComposite(bitmap, canvas, counter, view.getChildAt(i), absX, absY)
            }
        }
    }

    /**
     * 纯TextureView截取：如果截取的bitmap是空白的，
     * 则尝试从TextureView的getBitmap()获取视频帧
     */
    private fun captureTextureViewContent(view: View): Bitmap? {
        // The search is depth-first and returns the first non-blank TextureView frame, which is
        // sized to that view and not to the window.
        if (view is TextureView && view.isAvailable) {
            val width = view.width
            val height = view.height
            if (width > 0 && height > 0) {
                try {
                    val bitmap = view.bitmap
                    if (bitmap != null && !isBitmapBlank(bitmap)) {
                        Log.d(TAG, "captureTextureViewContent: 从TextureView获取帧成功 ${bitmap.width}x${bitmap.height}")
                        return bitmap
                    }
                    bitmap?.recycle()
                } catch (e: Exception) {
                    Log.w(TAG, "captureTextureViewContent: TextureView.getBitmap() 异常", e)
                }
            }
        }

        // 递归查找TextureView子View
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = captureTextureViewContent(view.getChildAt(i))
                if (result != null) return result
            }
        }

        return null
    }

    /** PixelCopy截取整个Window（同步等待，最多3秒，失败则返回null） */
    private fun captureWithPixelCopy(window: Window, view: View): Bitmap? {
        return try {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // The source rect is the decor view's bounds in screen coordinates.
            val srcRect = Rect(
                location[0], location[1],
                location[0] + view.width, location[1] + view.height)

            val bitmap = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888)
            // A separate looper thread delivers the callback, so it does not depend on the calling
            // thread, which is blocked in await.
            val thread = HandlerThread("PixelCopyThread")
            thread.start()

            try {
                // 设置结果等待
                pixelCopyLatch = CountDownLatch(1)
                pixelCopyResult = PixelCopy.ERROR_UNKNOWN

                PixelCopy.request(window, srcRect, bitmap, this, Handler(thread.looper))

                // Returns false after 3 seconds without a callback; pixelCopyResult then still
                // holds ERROR_UNKNOWN.
                val ok = pixelCopyLatch!!.await(3, TimeUnit.SECONDS)

                if (ok && pixelCopyResult == PixelCopy.SUCCESS) {
                    // PixelCopy SUCCESS但结果为空白时也判定为失败，触发降级策略
                    if (!isBitmapBlank(bitmap)) {
                        Log.d(TAG, "PixelCopy成功: ${bitmap.width}x${bitmap.height}")
                        bitmap
                    } else {
                        Log.w(TAG, "PixelCopy返回SUCCESS但bitmap为空白，降级")
                        bitmap.recycle()
                        null
                    }
                } else {
                    Log.w(TAG, "PixelCopy失败: ok=$ok, result=$pixelCopyResult")
                    bitmap.recycle()
                    null
                }
            } finally {
                pixelCopyLatch = null  // 重置，允许下次使用
                // The finally block runs on every outcome, so the latch is cleared and the handler
                // thread ends even after a timeout or an exception.
                thread.quitSafely()
            }
        } catch (e: Exception) {
            Log.e(TAG, "PixelCopy异常", e)
            null
        }
    }

    /** view.draw()兜底截取 */
    private fun captureWithDraw(view: View): Bitmap {
        // Throws on a zero width or height; capture checks the decor size before this is reached.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }
}
