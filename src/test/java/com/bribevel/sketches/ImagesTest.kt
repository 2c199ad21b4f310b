/*
 * Checks image traffic through one drawing view: PNG and raw 4-byte-per-pixel data into and out of
 * layers and previews, fill presets, the cutter's sticker and the system clipboard, and media
 * scanning of a saved path. Pixels are read back with getColor, and encoded images are decoded
 * with BitmapFactory. The renderer behind the view is reached by reflection to read the fill
 * pattern and rotation it was given.
 */
package com.bribevel.sketches

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import com.bribevel.sketches.stubs.ShadowDrawingRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaScannerConnection

/** Images in and out, the fill tool, the cutter and clipboard, and imageSaved. */
@RunWith(RobolectricTestRunner::class)
class ImagesTest {
    private val app = DartSide()
    private val canvas = app.createCanvas()
    /**
     * The default paper colour, seen wherever no visible layer has paint.
     */
    private val paper = 0xFFEFEFEF.toInt()
    /**
     * Traces the outline of the square from (20, 20) to (80, 80), ending at (20, 21) just below
     * the start. The point (50, 50) is inside it and (90, 90) is outside.
     */
    private val square = arrayOf(20.0 to 20.0, 80.0 to 20.0, 80.0 to 80.0, 20.0 to 80.0, 20.0 to 21.0)

    init {
        app.call(canvas, "clearHistory")
    }

    /**
     * A width by height PNG of one colour, 4 by 4 by default, at quality 100.
     */
    private fun png(color: Int, width: Int = 4, height: Int = 4) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(IntArray(width * height) { color }, width, height, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun decode(bytes: Any?) = BitmapFactory.decodeByteArray(bytes as ByteArray, 0, bytes.size)

    /** The engine stand-in behind the drawing view. */
    private fun engine(): ShadowDrawingRenderer {
        // The first child of the content view is read as the DrawerView, and its private renderer
        // field is fetched by reflection.
        val view = app.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        return Shadow.extract(DrawerView::class.java.getDeclaredField("renderer").apply { isAccessible = true }.get(view))
    }

    private fun preset(name: String) = app.call(canvas, "loadPreset", mapOf("preset" to name))

    private fun tap(x: Double, y: Double) = app.call(canvas, "onTap", mapOf("x" to x, "y" to y))

    @Test
    fun layersAndPreviewGoOutAsPngOrBytesAndComeInFromPngOrBytes() {
        // A 4 by 4 green PNG loaded into layer 0 still covers (50, 50), so the image is spread
        // over the layer.
        app.call(canvas, "loadLayer", mapOf("index" to 0, "data" to png(Color.GREEN)))
        assertEquals(Color.GREEN, app.colorAt(canvas, 50.0, 50.0))

        // saveLayer scales to the asked 40 by 30. Layer 1 does not exist, so the next call answers
        // null.
        val layer = decode(app.call(canvas, "saveLayer", mapOf("index" to 0, "width" to 40, "height" to 30)).value)
        assertEquals(listOf(40, 30, Color.GREEN), listOf(layer.width, layer.height, layer.getPixel(5, 5)))
        assertNull(app.call(canvas, "saveLayer", mapOf("index" to 1, "width" to 40, "height" to 30)).value)

        // With the only layer hidden, a PNG preview with paper shows just the paper colour.
        app.call(canvas, "configureLayer", mapOf("index" to 0, "hidden" to true))
        val preview = decode(app.call(canvas, "savePreview", mapOf("width" to 10, "height" to 10, "paper" to true, "png" to true)).value)
        assertEquals(paper, preview.getPixel(5, 5))
        // Without png the preview is raw, 4 bytes per pixel: 10 × 10 × 4 = 400. With no paper and
        // the layer hidden, the first pixel's fourth byte is 0.
        val raw = app.call(canvas, "savePreview", mapOf("width" to 10, "height" to 10, "paper" to false, "png" to false)).value as ByteArray
        assertEquals(400, raw.size)
        assertEquals(0, raw[3].toInt())

        val view = app.activity.window.decorView
        // A buffer the size of the window, where byte 1 of each pixel is 0 and the other three are
        // 0xFF (-1 as a byte). Blended into the green layer, it gives 0xFFFF00FF at (50, 50).
        val blue = ByteArray(view.width * view.height * 4) { if (it % 4 == 1) 0 else -1 }
        app.call(canvas, "configureLayer", mapOf("index" to 0, "hidden" to false))
        app.call(canvas, "blendLayerWithRawData", mapOf("index" to 0, "data" to blue))
        assertEquals(0xFFFF00FF.toInt(), app.colorAt(canvas, 50.0, 50.0))
    }

    @Test
    fun fillPresetsFillTheTappedRegionOrTheTracedPathAtTheSpecAlpha() {
        app.call(canvas, "setColor", mapOf("color" to 0xFF0000FF))
        // After %a, 80 is a percentage: 80% of 255 is 204, or 0xCC, as the alpha on the blue.
        preset("fill.dots%r45%a80")
        tap(50.0, 50.0)
        assertEquals(0xCC0000FF.toInt(), app.colorAt(canvas, 50.0, 50.0))

        // In portrait a further quarter turn is taken off the spec's rotation
        assertEquals(listOf("patterns/dots.xml", (-Math.PI * 3 / 4).toFloat()), listOf(engine().fillPattern, engine().fillRotation))

        // stack false erases without recording a history step.
        app.call(canvas, "eraseLayer", mapOf("index" to 0, "stack" to false))
        preset("fill.color")
        // With the plain fill preset, tracing the square fills its inside: (50, 50) turns blue and
        // (90, 90) keeps the paper.
        app.stroke(canvas, *square)
        assertEquals(listOf(0xFF0000FF.toInt(), paper), listOf(app.colorAt(canvas, 50.0, 50.0), app.colorAt(canvas, 90.0, 90.0)))
        // fill.color has no pattern, and its rotation is the quarter turn alone, -π/2. Compared
        // with the -3π/4 above, the spec's 45 degrees entered as -π/4.
        assertEquals(listOf(null, (-Math.PI / 2).toFloat()), listOf(engine().fillPattern, engine().fillRotation))
    }

    @Test
    fun cutterMakesAStickerOnTheClipboardThatATapOrATouchOutsideApplies() {
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Before anything is cut the clipboard holds nothing, so the answers are false and null.
        assertEquals(false, app.call(canvas, "hasClipboard").value)
        assertNull(app.call(canvas, "getClipboardData").value)

        app.call(canvas, "setColor", mapOf("color" to 0xFFFF0000))
        // A red line inside the square, which the cutter then lifts off the layer.
        app.stroke(canvas, 40.0 to 50.0, 60.0 to 50.0)
        preset("cutter")
        app.stroke(canvas, *square)
        // The cut notice arrives asynchronously, so the test waits for it. There is exactly one
        // onEvent, and it says "cut".
        app.waitFor { app.received(canvas, "onEvent").isNotEmpty() }
        assertEquals("cut", app.received(canvas, "onEvent").single().arguments)
        assertEquals(paper, app.colorAt(canvas, 50.0, 50.0))
        // The sticker is written to images/copy.png under the cache folder and placed on the
        // clipboard as the FileProvider content URI for that path.
        val file = File(app.activity.cacheDir, "images/copy.png")
        assertEquals("content://com.bribevel.sketches.fileprovider/images/copy.png", clipboard.primaryClip!!.getItemAt(0).uri.toString())
        assertEquals(true, app.call(canvas, "hasClipboard").value)
        assertArrayEquals(file.readBytes(), app.call(canvas, "getClipboardData").value as ByteArray)
        // The saved PNG holds the red paint that was cut.
        assertEquals(Color.RED, decode(file.readBytes()).getPixel(5, 2))

        // Two fingers: the second one holds the sticker, so the gesture is taken
        assertEquals(true, app.pan(canvas, "START", 5.0, 5.0, second = 50.0 to 50.0))
        app.pan(canvas, "END", 5.0, 5.0, second = 50.0 to 50.0)
        // A tap puts the sticker down, so red shows again at (50, 50).
        tap(50.0, 50.0)
        assertEquals(Color.RED, app.colorAt(canvas, 50.0, 50.0))

        // A second tap at the same point leaves paper there. A one-finger START at (5, 5), away
        // from it, brings the red back.
        tap(50.0, 50.0)
        assertEquals(paper, app.colorAt(canvas, 50.0, 50.0))
        app.pan(canvas, "START", 5.0, 5.0)
        assertEquals(Color.RED, app.colorAt(canvas, 50.0, 50.0))
        // A clipboard URI from another provider is read through the content resolver, and the
        // stream it served is closed afterwards.
        val served = app.serve("content://served/clip.png", byteArrayOf(5))
        clipboard.setPrimaryClip(ClipData.newRawUri("clip", Uri.parse("content://served/clip.png")))
        assertArrayEquals(byteArrayOf(5), app.call(canvas, "getClipboardData").value as ByteArray)
        assertTrue(served.closed)
        // Plain text carries no URI, so hasClipboard answers false.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "no uri"))
        assertEquals(false, app.call(canvas, "hasClipboard").value)
    }

    @Test
    fun imageSavedHandsThePathToTheMediaScanner() {
        // The reply arrives, and Robolectric's media scanner shadow has recorded exactly that
        // path.
        assertEquals(true, app.call(canvas, "imageSaved", mapOf("path" to "/sdcard/Pictures/a.png")).done)
        assertEquals(setOf("/sdcard/Pictures/a.png"), ShadowMediaScannerConnection.getSavedPaths())
    }
}
