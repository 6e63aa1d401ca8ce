package com.obsavia.tvdisplay.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * The Android host's activity stack on Robolectric, which neither follows startActivity nor finish().
 * launch() builds and resumes an activity; step(ms) runs the main looper for that long, then launches the
 * activities started meanwhile and removes the finished ones. Intents it cannot launch (other apps,
 * undeclared activities, ACTION_VIEW of an APK...) are logged and kept in [unlaunchedIntents].
 * Screenshots need @GraphicsMode(NATIVE) on the test class. State is reset for each new application.
 */
object Host {
    val stack = mutableListOf<ActivityController<out Activity>>()
    val unlaunchedIntents = mutableListOf<Intent>()
    private var app: Any? = null

    /** The resumed activity, on top of the stack. */
    val top: Activity? get() { sync(); return stack.lastOrNull()?.get() }

    private fun sync() {
        val current = RuntimeEnvironment.getApplication()
        if (current !== app) { app = current; stack.clear(); unlaunchedIntents.clear(); online(true) }
    }

    /** Robolectric's active network has no capabilities; a connected device's has internet over Ethernet. */
    fun online(connected: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (connected) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The intent of the manifest's MAIN/LAUNCHER activity. */
    fun launcherIntent(): Intent {
        val context = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(main, 0).firstOrNull()?.activityInfo
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        return main.setClassName(info.packageName, info.name)
    }

    /** Builds and resumes the intent's activity on top of the stack; null (and logged) if it can't. */
    fun launch(intent: Intent): Activity? {
        sync()
        val context = RuntimeEnvironment.getApplication()
        val info = context.packageManager.resolveActivity(intent, 0)?.activityInfo
        val cls = info?.takeIf { it.packageName == context.packageName }
            ?.let { runCatching { Class.forName(it.name) }.getOrNull() }
            ?.takeIf { Activity::class.java.isAssignableFrom(it) }
        if (cls == null) {
            println("[host] intent not launched: $intent")
            unlaunchedIntents += intent
            return null
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            while (stack.isNotEmpty()) remove(stack.last())
        } else if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val i = stack.indexOfLast { it.get().javaClass == cls }
            if (i >= 0) {
                while (stack.size > i + 1) remove(stack.last())
                if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                    stack.last().newIntent(intent).resume().topActivityResumed(true)
                    return stack.last().get()
                }
                remove(stack.last())
            }
        }
        val below = stack.lastOrNull()
        below?.pause()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent.setClassName(context, cls.name))
        stack += controller
        println("[host] launch ${cls.name}")
        controller.setup().visible()
        below?.stop()
        return controller.get()
    }

    /** Runs the main looper for [ms] of its time, then follows what the activities did. */
    fun step(ms: Long) {
        sync()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        follow()
    }

    /** Launches started activities and removes finished ones until nothing changes. */
    fun follow() {
        sync()
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        repeat(20) {
            var changed = false
            while (true) {
                val intent = shadowApp.nextStartedActivity ?: break
                launch(intent)
                changed = true
            }
            for (c in stack.filter { it.get().isFinishing }) {
                val wasTop = c === stack.last()
                remove(c)
                if (wasTop) stack.lastOrNull()?.restart()?.resume()?.topActivityResumed(true)
                changed = true
            }
            if (!changed) return
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun remove(c: ActivityController<out Activity>) {
        println("[host] destroy ${c.get().javaClass.name}")
        if (c === stack.last()) c.pause()
        c.stop().destroy()
        stack.remove(c)
    }

    /**
     * KEY_DOWN then KEY_UP to the top activity, as a TV's window delivers them: out of touch mode, with
     * the focus on a view, and an arrow that nothing handles moving the focus. Then runs what is due.
     */
    fun key(keyCode: Int) {
        val activity = top ?: error("no activity")
        val decor = activity.window.decorView
        if (decor.isInTouchMode || decor.findFocus() == null) (decor.findFocus() ?: decor).requestFocusFromTouch()
        val t = SystemClock.uptimeMillis()
        val handled = activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0))
        activity.dispatchKeyEvent(KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0))
        val direction = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> null
        }
        if (!handled && direction != null) decor.findFocus()?.focusSearch(direction)?.requestFocus(direction)
        shadowOf(Looper.getMainLooper()).idle()
        follow()
    }

    /** Texts of the shown, non-empty TextViews of the top activity that are on screen, in view order. */
    fun visibleTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown && !v.text.isNullOrBlank() && v.getGlobalVisibleRect(Rect())) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        top?.window?.decorView?.let(::walk)
        return texts
    }

    /** Draws the top activity's window into a PNG. */
    fun screenshot(file: File) {
        val decor = (top ?: error("no activity")).window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
