/*
 * Posts the push token to the portal's save or unregister endpoint as a form body, each call on a
 * fresh background thread. Both methods build the endpoint from the referer's scheme and host and
 * attach the WebView's cookies for that host, so the request carries the same session cookies the
 * WebView holds. Calls return at once, and failures only reach the log. unregisterToken also reads
 * the response body and then fires an optional callback.
 */
package com.callalin.app

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object FcmSync {
    private const val TAG = "FcmSync"

    /**
     * The caller gets no result back; the status code and any exception class name go only to the
     * log.
     */
    fun registerToken(token: String, refererUrl: String = AppConfig.HOME_URL) {
        Thread {
            try {
                val base = Uri.parse(refererUrl)
                // A referer lacking a scheme or host, such as a bare path, falls back to https and
                // ALLOWED_HOST.
                val scheme = base.scheme ?: "https"
                val host = base.host ?: AppConfig.ALLOWED_HOST
                val apiUrl = "$scheme://$host/api/save_fcm_token.php"
                val conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    useCaches = false
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    setRequestProperty("X-Requested-With", "XMLHttpRequest")
                    setRequestProperty("Referer", refererUrl)
                    setRequestProperty("Origin", "$scheme://$host")
                    // getCookie yields null when the WebView has no cookie for this URL, so the
                    // header is sent only when one exists.
                    val cookie = CookieManager.getInstance().getCookie("$scheme://$host/")
                    if (cookie != null) setRequestProperty("Cookie", cookie)
                }
                // Encoding keeps characters such as '&', '=' or '+' in the token from splitting or
                // altering the form field.
                val data = "token=${URLEncoder.encode(token, "UTF-8")}"
                conn.outputStream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // inputStream throws on a 4xx or 5xx status; the connection is released either way.
                try { conn.inputStream.close() } finally { conn.disconnect() }
                Log.d(TAG, "token registered, http=$code")
            } catch (ex: Exception) {
                Log.w(TAG, "token registration failed: ${ex.javaClass.simpleName}")
            }
        }.start()
    }
    fun unregisterToken(
        token: String,
        refererUrl: String = AppConfig.HOME_URL,
        onDone: (() -> Unit)? = null
    ) {
        // Only the first six characters ever reach the log; a token of six or fewer is shown
        // whole.
        val tokenPreview = if (token.length > 6) token.take(6) + "…" else token
        Thread {
            // These defaults survive when the request throws, so the log line below still runs and
            // reports -1 with an empty body.
            var httpStatus = -1
            var body = ""
            try {
                val base = Uri.parse(refererUrl)
                val scheme = base.scheme ?: "https"
                val host = base.host ?: AppConfig.ALLOWED_HOST
                val apiUrl = "$scheme://$host/api/unregister_fcm_token.php"
                val conn = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    useCaches = false
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8"
                    )
                    setRequestProperty("X-Requested-With", "XMLHttpRequest")
                    setRequestProperty("Referer", refererUrl)
                    setRequestProperty("Origin", "$scheme://$host")
                    val cookie = CookieManager.getInstance().getCookie("$scheme://$host/")
                    if (cookie != null) setRequestProperty("Cookie", cookie)
                }
                val data = "token=${URLEncoder.encode(token, "UTF-8")}"
                conn.outputStream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
                httpStatus = conn.responseCode
                // Error responses are read from errorStream instead, because inputStream throws on
                // them; errorStream can be null, so body falls back to an empty string.
                val stream =
                    if (httpStatus in 200..299) conn.inputStream else conn.errorStream
                body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                conn.disconnect()
            } catch (ex: Exception) {
                Log.w(TAG, "unregister failed: ${ex.javaClass.simpleName}")
            }
            Log.d(TAG, "unregister token=${tokenPreview}*** http=$httpStatus body=${body.take(150)} at=${System.currentTimeMillis()}")
            // onDone runs on this background thread after success or failure alike, so a caller
            // updating views has to post back to the main thread itself.
            onDone?.invoke()
        }.start()
    }
}
