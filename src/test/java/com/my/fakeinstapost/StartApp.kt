package com.my.fakeinstapost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.my.fakeinstapost.commonlib.MyAdActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command: plays the host's part only. It starts the stand-in server, creates
 * the application, launches the launcher activity and runs its main looper until the first screen
 * has loaded, then prints the listed apps and writes the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // -Dapps overrides the app list file.
        val server = startServer(System.getProperty("apps", "stubs/stubserver/apps.json"))
        val activity = Robolectric.buildActivity(MyAdActivity::class.java).setup().get()
        // Runs main-looper work that is due within 300 ms.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS)
        val grid = activity.findViewById<RecyclerView>(R.id.rvAllApps)
        idleUntil { grid.childCount > 0 }
        // The extra wait and idle let late image loads land before the screen is drawn.
        Thread.sleep(500)
        idleUntil { true }
        for (i in 0 until grid.childCount) {
            val item = grid.getChildAt(i)
            println("app: " + item.findViewById<TextView>(R.id.tvName).text + "  " + item.findViewById<TextView>(R.id.tvRating).text)
        }
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        // target must already exist, because the output stream does not create directories.
        File("target/start-screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/start-screen.png")
        server.stop()
    }
}
