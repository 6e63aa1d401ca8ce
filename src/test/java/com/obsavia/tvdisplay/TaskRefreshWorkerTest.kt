/*
 * Checks the periodic task refresh: launching the display enqueues unique work "task_refresh", and
 * the worker, built by hand and run directly, requests the heartbeat from FakeServer and stores
 * the returned tasks as JSON under DisplayActivity.CACHE_KEY_TASKS. The second test runs the
 * worker three times in order, sharing prefs and server state: an empty list keeps the earlier
 * cache, a server with no routes gives retry, and a device without activation gives success
 * without a request.
 */
package com.obsavia.tvdisplay

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.obsavia.tvdisplay.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TaskRefreshWorkerTest {
    private val server = FakeServer()
    /**
     * A getter, so each use returns the current application, which Robolectric replaces for each
     * test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = activatedDevice(server)

    @After
    fun tearDown() = server.close()

    /** Runs the worker as WorkManager would; doWork needs none of the executors it is given. */
    private fun runWorker(): ListenableWorker.Result = TaskRefreshWorker(context, WorkerParameters::class.java.constructors.single()
        .newInstance(UUID.randomUUID(), Data.EMPTY, emptyList<String>(), WorkerParameters.RuntimeExtras(), 0, 0,
            Executors.newSingleThreadExecutor(), null, null, null, null) as WorkerParameters).doWork()

    private fun cachedTasks(): List<ImageTask>? =
        prefs().getString(DisplayActivity.CACHE_KEY_TASKS, null)?.let { Gson().fromJson(it, ImageTaskListType().type) }

    @Test
    fun theDisplaySchedulesA15MinuteRefreshThatRewritesTheCachedList() {
        server.heartbeat(mapOf("tasks" to emptyList<ImageTask>()))
        launchDisplay()
        // single() also checks that exactly one work item exists under the unique name; get waits
        // at most 5 s.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("task_refresh").get(5, TimeUnit.SECONDS).single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)

        // task() sets the third field to 100 + id, so tasks 1 and 2 (one image, one video) must be
        // cached as 101 and 102.
        server.heartbeat(mapOf("tasks" to listOf(task(1), task(2, type = "video"))))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(listOf(101, 102), cachedTasks()!!.map { it.imageId })
    }

    @Test
    fun anEmptyListKeepsTheCacheAFailureRetriesAndAnUnactivatedDeviceSkips() {
        // Seeds the cache with task 3, whose imageId is 103, before an empty reply.
        prefs().edit().putString(DisplayActivity.CACHE_KEY_TASKS, Gson().toJson(listOf(task(3)))).commit()
        server.heartbeat(mapOf("tasks" to emptyList<ImageTask>()))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(listOf(103), cachedTasks()!!.map { it.imageId })
        server.routes.clear()
        // With every route cleared, the heartbeat request gets no served reply and the worker
        // returns retry.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        TVDisplayApplication.getInstance().clearDeviceInfo()
        // With both device info and cache gone, the third run sees a device without activation and
        // an empty cache.
        TaskCacheManager.clearTasks()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertNull(cachedTasks())
        // The two requests are the first run's and the retry run's.
        assertEquals(2, server.requests("/api/device/heartbeat").size)     // none for the unactivated device
    }
}
