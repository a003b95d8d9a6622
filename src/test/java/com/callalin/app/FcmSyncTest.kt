/*
 * Tests FcmSync's register and unregister calls against an HttpServer on a loopback port, which
 * startServer sets as the JVM HTTP proxy before each test and stopServer removes after. The
 * server's handler records every request into a queue that tests poll with a timeout, because
 * FcmSync sends asynchronously. Each reply uses the current status field. One test instead binds a
 * raw socket to check when the connection is closed.
 */
package com.callalin.app

import android.webkit.CookieManager
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The portal's API is stood in for by a loopback server that FcmSync reaches as the JVM's HTTP
 * proxy, so the referer can name the portal's host without a port.
 */
@RunWith(RobolectricTestRunner::class)
class FcmSyncTest {
    class Request(val method: String, val path: String, val body: String, val headers: Headers)

    /**
     * The server's handler thread fills this queue while the test thread reads it, so poll can
     * wait up to ten seconds for a request to arrive.
     */
    private val requests = LinkedBlockingQueue<Request>()
    /**
     * The handler reads this when replying, so a test can switch it between calls, as the
     * unregister test does with 200 and then 500.
     */
    private var status = 200
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address for the
     * proxy setting.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun startServer() {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.reader().readText()
            requests.add(Request(exchange.requestMethod, exchange.requestURI.path, body, exchange.requestHeaders))
            // The length of 2 matches the two bytes of "ok".
            exchange.sendResponseHeaders(status, 2)
            exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        // With these proxy settings, plain http requests to portal.example reach this server, and
        // requestURI.path keeps only the path of the absolute URI a proxy request carries.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    @After
    fun stopServer() {
        // Clearing the proxy keeps it from carrying over into later tests in the same JVM.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
    }

    @Test
    fun registerTokenPostsTokenWithWebSession() {
        CookieManager.getInstance().setCookie("http://portal.example/", "sid=abc")
        FcmSync.registerToken("a b+c", "http://portal.example/home")
        val request = requests.poll(10, SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/api/save_fcm_token.php", request.path)
        // Form encoding turns the space into "+" and the literal "+" into "%2B".
        assertEquals("token=a+b%2Bc", request.body)
        assertEquals("sid=abc", request.headers.getFirst("Cookie"))
        assertEquals("http://portal.example/home", request.headers.getFirst("Referer"))
        // The Origin holds the referer's scheme and host without its path.
        assertEquals("http://portal.example", request.headers.getFirst("Origin"))
        assertEquals("XMLHttpRequest", request.headers.getFirst("X-Requested-With"))
    }

    @Test
    fun registerTokenWithoutStoredCookieSendsNoCookie() {
        FcmSync.registerToken("t", "http://portal.example/")
        assertNull(requests.poll(10, SECONDS)!!.headers.getFirst("Cookie"))
    }

    @Test
    fun registerTokenReleasesConnectionAfterErrorStatus() {
        // A raw ServerSocket replaces the HTTP server here so the test can see when the client
        // closes the connection.
        ServerSocket(0).use { portal ->
            System.setProperty("http.proxyPort", portal.localPort.toString())
            // This timeout makes accept fail the test instead of hanging when no request arrives.
            portal.soTimeout = 10_000
            FcmSync.registerToken("t", "http://portal.example/")
            // If the app never closes the connection, this 10 s read timeout throws and the test
            // fails.
            val socket = portal.accept().apply { soTimeout = 10_000 }
            socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 2\r\n\r\nok".toByteArray())
            socket.getInputStream().readBytes() // ends only once the app closes its side
        }
    }

    @Test
    fun unregisterTokenCallsOnDoneAfterSuccessAndErrorStatus() {
        for (code in listOf(200, 500)) {
            status = code
            val done = CountDownLatch(1)
            // The latch reaches zero only once FcmSync calls onDone, whichever status the server
            // returns.
            FcmSync.unregisterToken("0123456789", "http://portal.example/", done::countDown)
            val request = requests.poll(10, SECONDS)!!
            assertEquals("/api/unregister_fcm_token.php", request.path)
            assertEquals("token=0123456789", request.body)
            assertTrue(done.await(10, SECONDS))
            val log = ShadowLog.getLogsForTag("FcmSync").last().msg
            // From "0123456789" the log keeps only the first six characters, "012345", then masks
            // the rest, before the status and body.
            assertTrue(log, log.startsWith("unregister token=012345…*** http=$code body=ok "))
        }
    }
}
