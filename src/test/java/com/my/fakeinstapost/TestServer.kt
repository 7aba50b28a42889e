package com.my.fakeinstapost

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.nio.file.Paths

/**
 * Starts the stand-in server on a free port and points CipherClient at it.
 */
fun startServer(appsJson: String = "stubs/stubserver/apps.json"): StubServer {
    // Port 0 picks a free port.
    val server = StubServer.start(0, Paths.get(appsJson))
    System.setProperty("stubserver.url", "http://localhost:${server.port()}/")
    return server
}

/**
 * Runs the main looper until the condition holds, while background work (network, Glide) goes on.
 */
fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // The condition is checked after every idle, so a timeout fires only after a failed check.
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}
