package com.obsavia.tvdisplay.host

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host itself: the manifest's launcher starts, an intent for another app is kept, not launched. */
@RunWith(RobolectricTestRunner::class)
class HostTest {
    @Test
    fun launchesTheLauncherAndKeepsForeignIntents() {
        val launcher = Host.launcherIntent()
        assertNotNull(Host.launch(launcher))
        assertEquals(launcher.component!!.className, Host.top!!.javaClass.name)

        val install = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/update.apk"),
            "application/vnd.android.package-archive")
        assertNull(Host.launch(install))
        assertTrue(install in Host.unlaunchedIntents)

        Host.step(500)
        assertNotNull(Host.top)
    }
}
