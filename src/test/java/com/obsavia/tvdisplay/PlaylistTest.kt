package com.obsavia.tvdisplay

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obsavia.tvdisplay.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    private val server = FakeServer()

    @Before
    fun setUp() {
        activatedDevice(server)
        for (i in 1..4) server.files["/media/$i.png"] = png(0x3050F0 * i)
    }

    @After
    fun tearDown() = server.close()

    private fun start(vararg tasks: ImageTask): DisplayActivity {
        server.heartbeat(mapOf("tasks" to tasks.toList(), "task_version" to "v1"))
        val activity = Host.launch(Intent(RuntimeEnvironment.getApplication(), DisplayActivity::class.java)) as DisplayActivity
        waitFor("the playlist") { status(activity).isNotEmpty() }
        return activity
    }

    private fun status(activity: DisplayActivity) = activity.findViewById<TextView>(R.id.tv_progress).text.toString()

    @Test
    fun heartbeatTasksPlayInOrderForTheirDurations() {
        val activity = start(task(1, duration = 8), task(2, duration = 3), task(3, displayMode = "always"))
        assertEquals(View.VISIBLE, activity.viewPager.visibility)
        assertEquals(3, activity.viewPager.adapter!!.itemCount)
        assertEquals("第1张/共3张", status(activity))
        advance(7_900)
        assertEquals(0, activity.viewPager.currentItem)
        advance(200)
        assertEquals("第2张/共3张", status(activity))
        advance(3_000)
        assertEquals(2, activity.viewPager.currentItem)
        assertEquals("第3张/共3张 [一直显示]", status(activity))
        advance(60_000)
        assertEquals(2, activity.viewPager.currentItem)
    }
}
