/*
 * Keeps the playlist's media files on disk so they play without the network. A file lives in the
 * app's external files dir under images/ or videos/, named <fileHash><ext> (the place where the
 * split layout looks too), or <imageId><ext> for a task without a hash. An index in preferences
 * maps each imageId to its last cached file, so a file can be found by imageId alone.
 */
package com.obsavia.tvdisplay.cache

import android.content.Context
import android.util.Log
import com.obsavia.tvdisplay.ApiClient
import com.obsavia.tvdisplay.ImageTask
import com.obsavia.tvdisplay.TaskSplitLayoutManager
import java.io.File
import java.util.concurrent.Executors

class CacheManager(private val context: Context) {

    companion object {
        private const val TAG = "CacheManager"
        private const val INDEX_PREFS = "media_cache_index"
        private val backgroundExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "CacheManager").apply { isDaemon = true }
        }
    }

    private val index = context.getSharedPreferences(INDEX_PREFS, Context.MODE_PRIVATE)

    /**
     * The cached file of a task, or null. A task with a hash is matched by its hash, so changed
     * content is fetched again; a task without one by its imageId.
     */
    fun getLocalFile(task: ImageTask): File? {
        val file = if (task.fileHash.isNullOrEmpty()) {
            index.getString(task.imageId.toString(), null)?.let { File(it) }
        } else {
            targetFile(task)
        }
        return file?.takeIf { it.isFile && it.length() > 0 }
    }

    fun needsDownload(task: ImageTask): Boolean = getLocalFile(task) == null

    /**
     * Makes the cache folders and returns the tasks whose files are not cached yet.
     */
    fun initialize(tasks: List<ImageTask>): List<ImageTask> {
        File(context.getExternalFilesDir(null), "images").mkdirs()
        File(context.getExternalFilesDir(null), "videos").mkdirs()
        return tasks.filter { needsDownload(it) }
    }

    /**
     * Fetches the task's file into the cache; a partial download never takes the final name.
     * Returns the cached file, or null when there is no URL or the download failed.
     */
    fun downloadAndCache(task: ImageTask): File? {
        getLocalFile(task)?.let { return it }
        val url = task.imageUrl ?: return null
        val target = targetFile(task)
        val partial = File(target.parentFile, target.name + ".part")
        target.parentFile?.mkdirs()
        if (!ApiClient.download(url, partial) || !partial.renameTo(target)) return null
        index.edit().putString(task.imageId.toString(), target.absolutePath).apply()
        Log.d(TAG, "已缓存：imageId=${task.imageId} -> ${target.name} (${target.length()} bytes)")
        return target
    }

    /**
     * Queues the download on one background thread, so large files are fetched one at a time.
     */
    fun scheduleBackgroundDownload(task: ImageTask) {
        backgroundExecutor.execute { downloadAndCache(task) }
    }

    private fun targetFile(task: ImageTask): File {
        val dir = if (task.type == "video") "videos" else "images"
        val name = task.fileHash?.takeIf { it.isNotEmpty() } ?: task.imageId.toString()
        return File(context.getExternalFilesDir(null), "$dir/$name${TaskSplitLayoutManager.getExtension(task)}")
    }
}
