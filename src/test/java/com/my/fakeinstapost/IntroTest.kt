/*
 * Robolectric tests for the path from picking a photo on the intro screen to opening the editor.
 * pickPhoto() answers the chooser with a JPEG, runs the real crop activity on the crop intent, and
 * returns its result to the intro screen, which then talks to whatever server stubserver.url
 * names. The tests point that property either at StubServer through startServer() or at a JDK
 * HttpServer built by serve() with canned bodies. Success is judged by the next started activity
 * and the cut-out file stored under KEY_IMAGE_MASK_PATH. Errors are judged by the toast text and a
 * hidden progress dialog.
 */
package com.my.fakeinstapost

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import com.belrovio.other.MyPreference
import com.my.fakeinstapost.activities.DripEditPhotoActivity
import com.my.fakeinstapost.activities.DripIntroActivity
import com.sun.net.httpserver.HttpServer
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class IntroTest {
    private fun pickPhoto(): DripIntroActivity {
        // Granting the camera and storage permissions up front means the create button can proceed
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val activity = Robolectric.buildActivity(DripIntroActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.imgcreate).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        // The chooser must be started with request code 1245.
        assertEquals(1245, chooser.requestCode)
        val photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)
        // A white 200x300 photo with a blue disc of radius 50 centred at (100,150).
        Canvas(photo).apply { drawColor(Color.WHITE); drawCircle(100f, 150f, 50f, Paint().apply { color = Color.BLUE }) }
        val file = File(activity.cacheDir, "photo.jpg")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val crop = shadowOf(activity).nextStartedActivityForResult
        // Runs the crop screen to completion and passes its result code and intent back unchanged.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get())
        shadowOf(activity).receiveResult(crop.intent, cropper.resultCode, cropper.resultIntent)
        return activity
    }

    /**
     * False when nothing was started, thanks to the safe calls.
     */
    private fun openedEditor(activity: Activity): Boolean =
        shadowOf(activity).nextStartedActivity?.component?.className == DripEditPhotoActivity::class.java.name

    /**
     * Decodes whatever path the preference holds at call time, so it reads the newest cut-out.
     */
    private fun cutOut() = BitmapFactory.decodeFile(MyPreference.getAppPrefString("KEY_IMAGE_MASK_PATH"))

    private fun toastAfterPick(): String {
        pickPhoto()
        // Any toast ends the wait, so callers reset ShadowToast first; otherwise an earlier toast
        // would match at once.
        idleUntil { ShadowToast.getLatestToast() != null }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        return ShadowToast.getTextOfLatestToast()
    }

    /** Answers each path with its body, as the app's server would. */
    private fun serve(vararg answers: Pair<String, ByteArray>) = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // Each reply drains the request body and then answers 200 with the body's exact length.
        // Paths with no context get the JDK server's 404.
        for ((path, body) in answers) createContext(path) {
            it.requestBody.readBytes()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        start()
        // Port 0 picks a free port, and the property is then pointed at that port.
        System.setProperty("stubserver.url", "http://localhost:${address.port}/")
    }

    @Test
    fun pickedPhotoBecomesCutOutAndOpensEditor() {
        val server = startServer()
        val activity = pickPhoto()
        idleUntil(30000) { openedEditor(activity) }
        val cutOut = cutOut()
        // The cut-out is 200x200, with an opaque blue-dominant pixel at its centre and a
        // transparent corner.
        assertEquals(200, cutOut.width)
        assertEquals(200, cutOut.height)
        val figure = cutOut.getPixel(100, 100)
        assertEquals(255, Color.alpha(figure))
        assertTrue(Color.blue(figure) > 200 && Color.red(figure) < 60)
        assertEquals(0, Color.alpha(cutOut.getPixel(5, 5)))
        val id = MyPreference.getAppPrefString("KEY_IMAGE_ID")
        // Polls the server until the mask URL for the stored image id answers 404.
        idleUntil {
            (URL("http://localhost:${server.port()}/images/$id/mask.png").openConnection() as HttpURLConnection).responseCode == 404
        }
        server.stop()
    }

    @Test
    fun onlyMaskColourIsKept() {
        val mask = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // The left half is #C08080, and the right half differs from it only in the last byte. Only
        // the first colour is expected to count as mask.
        Canvas(mask).apply { drawColor(Color.parseColor("#C08081")); clipRect(0, 0, 50, 100); drawColor(Color.parseColor("#C08080")) }
        val png = ByteArrayOutputStream().also { mask.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Upload succeeds with user id 7, createMask answers with empty JSON, and the mask is
        // served under that id.
        val server = serve(
            "/api/upload" to """{"success":true,"userId":"7"}""".toByteArray(),
            "/api/createMask" to "{}".toByteArray(),
            "/images/7/mask.png" to png
        )
        val activity = pickPhoto()
        idleUntil(30000) { openedEditor(activity) }
        // The left side of the cut-out must be opaque and the right side transparent.
        assertEquals(255, Color.alpha(cutOut().getPixel(20, 100)))
        assertEquals(0, Color.alpha(cutOut().getPixel(180, 100)))
        server.stop(0)
    }

    @Test
    fun errorsShowToastAndHideProgress() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        // With no active network, the pick must stop with the internet toast. The previous network
        // is restored afterwards.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals("Please Check Your Internet", toastAfterPick())
        shadowOf(manager).setActiveNetworkInfo(network)

        ShadowToast.reset()
        // The property still names the port of the stopped server, so the request fails and gives
        // the generic error.
        startServer().stop()
        assertEquals("Something went wrong ! Try Again !", toastAfterPick())

        ShadowToast.reset()
        val server = serve("/api/upload" to """{"success":false,"errorMessage":"bad image"}""".toByteArray())
        // The toast is expected to show the reply re-serialised, with a contentType field added.
        assertEquals("""{"success":false,"contentType":"","errorMessage":"bad image"}""", toastAfterPick())
        server.stop(0)

        ShadowToast.reset()
        // With no contexts, every path answers 404.
        val notFound = serve()
        assertEquals("Something went wrong ! Try Again !", toastAfterPick())
        notFound.stop(0)

        ShadowToast.reset()
        // Upload and createMask succeed, but the mask image is missing, so image loading fails.
        val noMask = serve("/api/upload" to """{"success":true,"userId":"8"}""".toByteArray(), "/api/createMask" to "{}".toByteArray())
        assertEquals("onLoadFailed", toastAfterPick())
        noMask.stop(0)
    }
}
