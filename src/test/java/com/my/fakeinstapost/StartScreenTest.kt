/*
 * Robolectric tests for the start screen. Each test instance starts StubServer with a temporary
 * list of four apps and stops it after the test. launch() builds the screen and idles the looper
 * for 300 ms. grid() waits for an exact child count and checks for three columns. The tests cover
 * ordering, caching, installed-app filtering, the market link, the no-network dialog,
 * back-to-exit, the rating dialog, immersive flags on every screen, and amount formatting.
 */
package com.my.fakeinstapost

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrovio.other.MyPreference
import com.codemybrainsout.ratingdialog.RatingDialog
import com.my.fakeinstapost.activities.*
import com.my.fakeinstapost.commonlib.MyAdActivity
import com.my.fakeinstapost.eraser.EraserActivity
import com.myapplication.common.CommonMethods
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    private val server = startServer(File.createTempFile("apps", ".json").apply {
        // Four apps, A1..A4 with ids p.a1..p.a4. Only A4 has showontop set, so it is expected
        // first.
        writeText((1..4).joinToString(",", "[", "]") { """{"name":"A$it","id":"p.a$it","icon":"","showontop":${if (it == 4) 1 else 0}}""" })
    }.path)

    @After fun stop() = server.stop()

    private fun launch() = Robolectric.buildActivity(MyAdActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper(300, MILLISECONDS) }

    private fun grid(a: MyAdActivity, count: Int) = a.findViewById<RecyclerView>(R.id.rvAllApps).also {
        idleUntil { it.childCount == count }
        assertEquals(3, (it.layoutManager as GridLayoutManager).spanCount)
    }

    private fun text(grid: RecyclerView, i: Int, id: Int) = grid.getChildAt(i).findViewById<TextView>(id).text.toString()

    @Test fun listsAppsPinnedFirstCachedADay() {
        val g = grid(launch(), 4)
        assertEquals("A4", text(g, 0, R.id.tvName))
        assertTrue(text(g, 1, R.id.tvRating).toDouble() in 4.4..4.9)

        // Port 1 makes any new fetch fail, so the second launch must use the cached list. That
        // list is expected to leave out the now-installed p.a2.
        System.setProperty("stubserver.url", "http://localhost:1/")
        shadowOf(g.context.packageManager).installPackage(PackageInfo().apply { packageName = "p.a2" })
        val cached = grid(launch(), 3)
        assertEquals(setOf("A1", "A3", "A4"), (0..2).map { text(cached, it, R.id.tvName) }.toSet())

        // One millisecond past a day (86,400,000 ms) makes the cache stale. The failed fetch must
        // then leave no adapter once the progress bar is gone.
        MyPreference.writeSharedPreferences("KEY_ALL_APPS_TIMESTAMP", (System.currentTimeMillis() - 86400001).toString())
        val old = launch()
        idleUntil { old.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        assertNull(old.findViewById<RecyclerView>(R.id.rvAllApps).adapter)
    }

    @Test fun tapOpensMarket() {
        val a = launch()
        grid(a, 4).getChildAt(0).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The referrer is URL-encoded inside the market link for the pinned app.
        assertEquals("market://details?id=p.a4&referrer=utm_source%3Dinhouse", intent.dataString)
    }

    @Test fun noNetworkAsksToTryAgain() {
        val a = Robolectric.buildActivity(MyAdActivity::class.java).setup().get()
        val cm = a.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        // The network is removed after setup but before the looper runs, so the check finds no
        // network and shows the "Opps" dialog. Restoring the network and pressing the positive
        // button must load the list.
        shadowOf(cm).setActiveNetworkInfo(null)
        ShadowLooper.idleMainLooper(300, MILLISECONDS)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Opps", shadowOf(dialog).title)
        shadowOf(cm).setActiveNetworkInfo(network)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        grid(a, 4)
    }

    @Test fun startAndBackTwiceToExit() {
        val a = launch()
        a.findViewById<ImageView>(R.id.btnStart).performClick()
        assertEquals(DripIntroActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        // Waiting 2000 ms lets the first press expire. The next press only warns again, and an
        // immediate third press finishes the screen.
        ShadowLooper.idleMainLooper(2000, MILLISECONDS)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun rateUsUntilRatedFive() {
        val a = launch()
        a.openRateUs()
        val dialog = ShadowDialog.getLatestDialog() as RatingDialog
        // A rating of 4 must not set the rated flag. After a 5, opening rate-us again must not
        // show a new dialog.
        dialog.ratingBarView.rating = 4f
        assertFalse(MyPreference.getAppPrefBool(MyPreference.KEY_RATING_DIALOG, false))
        dialog.ratingBarView.rating = 5f
        a.openRateUs()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test fun everyScreenImmersive() {
        val flags = 0x1706 // LAYOUT_STABLE, HIDE_NAVIGATION, FULLSCREEN, LAYOUT_HIDE_NAVIGATION, LAYOUT_FULLSCREEN, IMMERSIVE_STICKY
        for (screen in listOf(MyAdActivity::class.java, DripIntroActivity::class.java, DripEditPhotoActivity::class.java,
                EraserActivity::class.java, DetailActivity::class.java, ShareActivity::class.java)) {
            // Each screen is built fresh and its decor view flags must match exactly.
            assertEquals(flags, Robolectric.buildActivity(screen).setup().get().window.decorView.systemUiVisibility)
        }
    }

    /**
     * Thousands are grouped with commas.
     */
    @Test fun formatsAmount() = assertEquals("1,234,567", CommonMethods.getFormatedAmount(1234567))
}
