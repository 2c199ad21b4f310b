/*
 * Exercises the info channel through a fresh app from DartSide: readBytes, screenSize, fullScreen
 * and unknown methods. readBytes is tried on a real cache file, the same file through the
 * FileProvider, a registered stream that must end up closed, and a provider whose openFile gives
 * null.
 */
package com.bribevel.sketches

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.WindowInsets
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Device info on "com.bribevel.sketches/infos". */
@RunWith(RobolectricTestRunner::class)
class InfoTest {
    private val app = DartSide()

    /** A provider whose files give no stream. */
    class NoStreamProvider : ContentProvider() {
        override fun onCreate() = true
        // Every file of this provider opens to null, which readBytes answers with a null reply.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * The URI is sent as a string, and the reply value is a ByteArray or null.
     */
    private fun readBytes(uri: Uri) = app.call(DartSide.INFOS, "readBytes", mapOf("uri" to uri.toString())).value

    @Test
    fun readBytesAnswersAFileOrContentClosingItAndNullWithoutAStream() {
        // A real file under cache/images, the folder the FileProvider URI below points into.
        val file = File(app.activity.cacheDir, "images/photo.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        assertArrayEquals(byteArrayOf(1, 2, 3), readBytes(Uri.fromFile(file)) as ByteArray)
        // The same three bytes come back through the app's FileProvider authority.
        val content = FileProvider.getUriForFile(app.activity, "com.bribevel.sketches.fileprovider", file)
        assertArrayEquals(byteArrayOf(1, 2, 3), readBytes(content) as ByteArray)

        val served = app.serve("content://served/file", byteArrayOf(4))
        assertArrayEquals(byteArrayOf(4), readBytes(Uri.parse("content://served/file")) as ByteArray)
        assertTrue(served.closed)

        Robolectric.setupContentProvider(NoStreamProvider::class.java, "nostream")
        assertNull(readBytes(Uri.parse("content://nostream/file")))
    }

    @Test
    fun screenSizeSwapsTheSidesInPortrait() {
        val metrics = app.activity.resources.displayMetrics
        // Width carries heightPixels and height carries widthPixels because the display is in
        // portrait. pixelRatio is the density, and all four insets are 0.
        assertEquals(
            mapOf("width" to metrics.heightPixels, "height" to metrics.widthPixels, "pixelRatio" to metrics.density,
                "left" to 0, "top" to 0, "right" to 0, "bottom" to 0),
            app.call(DartSide.INFOS, "screenSize").value
        )
    }

    @Test
    fun fullScreenHidesTheBarsThenAnswers() {
        // The status bars are visible at start and hidden by the time the fullScreen reply, true,
        // has arrived.
        assertEquals(true, app.activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        assertEquals(true, app.call(DartSide.INFOS, "fullScreen").value)
        assertEquals(false, app.activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
    }

    @Test
    fun unknownMethodsAndCallsBeforeAnActivityAreNotImplemented() {
        // A method name the plugin does not know is answered with notImplemented.
        assertTrue(app.call(DartSide.INFOS, "battery").notImplemented)
        // An engine with the plugin but no activity answers even getFlavorName, which the app does
        // answer in StartTest, with notImplemented.
        val engine = FlutterEngine().apply { plugins.add(InfoChannelPlugin()) }
        assertTrue(engine.dartExecutor.invokeMethod(DartSide.INFOS, "getFlavorName", null).notImplemented)
    }
}
