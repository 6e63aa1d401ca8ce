/*
 * Talks to the signage server over HTTP with JSON bodies. Each call runs on a background thread
 * and hands its result to a callback on that thread; callers post to the main thread themselves.
 * A request that fails (no connection, HTTP error, unreadable reply) gives null, or false for
 * the screenshot upload.
 */
package com.obsavia.tvdisplay

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object ApiClient {
    private const val TAG = "ApiClient"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    private val gson = Gson()
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "ApiClient").apply { isDaemon = true } }

    /**
     * Absolute URLs are kept; anything else is a path on the API server.
     */
    fun resolveUrl(url: String): String =
        if (url.startsWith("http")) url else TVDisplayApplication.getInstance().getApiBaseUrl() + url

    fun activate(activationCode: String, callback: (ApiResponse<Device>?) -> Unit) {
        postJson("/api/device/activate", mapOf("activation_code" to activationCode),
            object : TypeToken<ApiResponse<Device>>() {}.type, callback)
    }

    fun heartbeat(deviceCode: String, callback: (ApiResponse<HeartbeatResponseData>?) -> Unit) {
        postJson("/api/device/heartbeat", mapOf("device_code" to deviceCode),
            object : TypeToken<ApiResponse<HeartbeatResponseData>>() {}.type, callback)
    }

    /**
     * A failed report reaches the callback as a non-zero code, since the callback takes no null.
     */
    fun reportStatus(deviceCode: String, data: Map<String, Any>, callback: (ApiResponse<Any>) -> Unit) {
        postJson<Any>("/api/device/status", data + ("device_code" to deviceCode),
            object : TypeToken<ApiResponse<Any>>() {}.type) { response ->
            callback(response ?: ApiResponse(-1, "请求失败"))
        }
    }

    fun getSystemConfig(callback: (ApiResponse<SystemConfigData>?) -> Unit) {
        getJson("/api/system/config", object : TypeToken<ApiResponse<SystemConfigData>>() {}.type, callback)
    }

    fun getAppVersion(callback: (ApiResponse<AppVersionInfo>?) -> Unit) {
        getJson("/api/app/version", object : TypeToken<ApiResponse<AppVersionInfo>>() {}.type, callback)
    }

    /**
     * Sends the JPEG as the request body; true only when the server answers code 0.
     */
    fun uploadScreenshot(deviceCode: String, file: File, callback: (Boolean) -> Unit) {
        executor.execute {
            val path = "/api/device/screenshot?device_code=" + java.net.URLEncoder.encode(deviceCode, "UTF-8")
            val response: ApiResponse<Any>? = try {
                request("POST", path, file.readBytes(), "image/jpeg", object : TypeToken<ApiResponse<Any>>() {}.type)
            } catch (e: Exception) {
                Log.w(TAG, "截图文件读取失败: ${file.name}", e)
                null
            }
            callback(response?.code == 0)
        }
    }

    /**
     * Fetches a file (a relative URL is a path on the API server) on the calling thread; a failed
     * download leaves no file behind.
     */
    fun download(url: String, target: File): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(resolveUrl(url)).openConnection() as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = 60_000
            if (connection.responseCode !in 200..299) throw java.io.IOException("HTTP ${connection.responseCode}")
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            true
        } catch (e: Exception) {
            Log.w(TAG, "下载失败: $url, ${e.message}")
            target.delete()
            false
        } finally {
            connection?.disconnect()
        }
    }

    private fun <T> getJson(path: String, type: Type, callback: (ApiResponse<T>?) -> Unit) {
        executor.execute { callback(request("GET", path, null, null, type)) }
    }

    private fun <T> postJson(path: String, body: Any, type: Type, callback: (ApiResponse<T>?) -> Unit) {
        executor.execute {
            callback(request("POST", path, gson.toJson(body).toByteArray(), "application/json; charset=utf-8", type))
        }
    }

    private fun <T> request(method: String, path: String, body: ByteArray?, contentType: String?, type: Type): ApiResponse<T>? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(resolveUrl(path)).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                Log.w(TAG, "$method $path 失败: HTTP $status")
                return null
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            gson.fromJson<ApiResponse<T>>(text, type)
        } catch (e: Exception) {
            Log.w(TAG, "$method $path 失败: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }
}
