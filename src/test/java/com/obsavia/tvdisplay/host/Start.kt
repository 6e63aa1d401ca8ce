package com.obsavia.tvdisplay.host

import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.w3c.dom.Element
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Starts the app as the README says (not part of `mvn test`; run through ./start, or
 * `mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=20 ...`):
 * launches the manifest's launcher activity and runs the main looper in step with real time.
 *   -Dstart.seconds=N      how long (default 30)
 *   -Dstart.keys=A,B,...   keys sent one by one (DPAD_RIGHT, ENTER, BACK, VOLUME_UP, ... or numbers)
 *   -Dstart.keyDelay=S     seconds before the first key (default 5); -Dstart.keyPause=S between keys (default 3)
 *   -Dstart.png=FILE       the screen at the end (default target/screen.png); FILE-1.png... after each key
 *   -Dstart.prefs=k=v,...  preset values in SharedPreferences tv_display_prefs (k:int=, k:bool=, k:long= for others)
 *   -Dstart.data=DIR       the app's data dir, kept between runs (default target/start-data), its external files dir
 *                          (the media cache) in DIR/external-files; -Dstart.fresh=true empties both
 *   -Dstart.qualifiers=Q   device config (default a 1080p TV: w960dp-h540dp-land-television-xhdpi)
 *   -Dstart.log=true       prints the app's android.util.Log output
 * The app's log is also written to $LOGCAT_FILE (default target/logcat.txt) for stubs/logcat, the device's
 * logcat stand-in that Settings runs; ./start sets LOGCAT_FILE and puts stubs/ on the PATH.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
class Start {
    private fun prop(name: String, default: String) = System.getProperty("start.$name")?.takeIf { it.isNotBlank() } ?: default

    @Test
    fun start() {
        recordLog(prop("log", "false").toBoolean())
        keepDataDir()
        RuntimeEnvironment.setQualifiers(prop("qualifiers", "w960dp-h540dp-land-television-xhdpi"))
        val seconds = prop("seconds", "30").toDouble()
        val keys = prop("keys", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val keyDelay = (prop("keyDelay", "5").toDouble() * 1000).toLong()
        val keyPause = (prop("keyPause", "3").toDouble() * 1000).toLong()
        val png = File(prop("png", "target/screen.png"))

        Host.launch(Host.launcherIntent())
        val start = System.currentTimeMillis()
        var last = start
        var sent = 0
        while (true) {
            Thread.sleep(100)
            val now = System.currentTimeMillis()
            Host.step(now - last)       // the looper's clock follows real time
            last = now
            if (now - start >= seconds * 1000) break
            if (sent < keys.size && now - start >= keyDelay + sent * keyPause) {
                val key = keys[sent++]
                println("[key] $key")
                Host.key(keyCode(key))
                screen(File(png.path.removeSuffix(".png") + "-$sent.png"))
            }
        }
        screen(png)
        println("[host] not launched: ${Host.unlaunchedIntents.size}")
    }

    private fun screen(file: File) {
        println("[screen] " + Host.visibleTexts().joinToString(" | "))
        println("[top] " + Host.top?.javaClass?.name)
        Host.top?.let { Host.screenshot(file); println("[png] $file") }
    }

    /** Sends the app's android.util.Log lines (as ShadowLog prints them, "I/Tag: message") to a new log file, and to stdout if [echo]. */
    private fun recordLog(echo: Boolean) {
        val logStream = File(System.getenv("LOGCAT_FILE") ?: "target/logcat.txt").apply { absoluteFile.parentFile.mkdirs() }.outputStream()
        ShadowLog.stream = PrintStream(object : OutputStream() {
            override fun write(b: Int) { logStream.write(b); if (echo) System.out.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) { logStream.write(b, off, len); if (echo) System.out.write(b, off, len) }
            override fun flush() { if (echo) System.out.flush() }
        }, true, "UTF-8")
    }

    private fun keyCode(name: String): Int = name.toIntOrNull()
        ?: KeyEvent::class.java.getField("KEYCODE_" + name.uppercase().removePrefix("KEYCODE_")).getInt(null)

    /** Points the app's data and external files dirs (not yet used: the application is lazy) at a folder kept between runs. */
    private fun keepDataDir() {
        val dataDir = File(prop("data", "target/start-data")).absoluteFile
        if (prop("fresh", "false").toBoolean()) dataDir.deleteRecursively()
        dataDir.mkdirs()
        // Robolectric makes the data dir <temp dir>/<package>-dataDir when it creates the application
        val config = java.util.Properties().apply { Start::class.java.getResourceAsStream("/com/android/tools/test_config.properties")!!.use(::load) }
        val manifest = File(config.getProperty("android_merged_manifest")).readText()
        val pkg = Regex("""package="([^"]+)"""").find(manifest)!!.groupValues[1]
        Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().basePath.resolve("$pkg-dataDir"), dataDir.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(File(dataDir, "external-files").toPath())
        println("[host] app data dir: $dataDir")
        val prefs = prop("prefs", "")
        if (prefs.isNotEmpty()) presetPrefs(File(dataDir, "shared_prefs/tv_display_prefs.xml"), prefs)
    }

    /** Writes k=v pairs into a SharedPreferences XML file: string by default, k:int=, k:long=, k:bool=, k:float=. */
    private fun presetPrefs(file: File, spec: String) {
        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        val doc = if (file.exists()) builder.parse(file) else builder.newDocument().also { it.appendChild(it.createElement("map")) }
        val map = doc.documentElement
        for (pair in spec.split(',').filter { '=' in it }) {
            val (key, value) = pair.split('=', limit = 2)
            val (name, type) = (key.trim().split(':') + "string").let { it[0] to it[1] }
            val tag = if (type == "bool") "boolean" else type
            val nodes = map.childNodes
            for (i in nodes.length - 1 downTo 0) if ((nodes.item(i) as? Element)?.getAttribute("name") == name) map.removeChild(nodes.item(i))
            map.appendChild(doc.createElement(tag).apply {
                setAttribute("name", name)
                if (tag == "string") textContent = value else setAttribute("value", value)
            })
        }
        file.parentFile.mkdirs()
        TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
            .transform(DOMSource(doc), StreamResult(file))
        println("[host] preset $file: $spec")
    }
}
