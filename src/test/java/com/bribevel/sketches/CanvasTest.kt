/*
 * Drives one drawing view the way Dart would. Each test gets a fresh app with a canvas on view id
 * 0 and an emptied history. It sends channel calls and pan events, then checks pixels through
 * getColor and the notices the view sends back (onStart, onStop, onDry, onStackUpdate,
 * onLayerUpdate).
 */
package com.bribevel.sketches

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Canvas, brush, strokes, colour picking, paper and dry, from Dart through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CanvasTest {
    private val app = DartSide()
    private val canvas = app.createCanvas()

    init {
        // Emptied so that each test's undo state and stack notices start from none.
        app.call(canvas, "clearHistory")
    }

    private fun dryNotices() = app.received(canvas, "onDry").map { it.arguments }

    @Test
    fun viewStartsOnceAndStopsOnDisposeAndRefusesCallsOutsideAWindow() {
        assertEquals(1, app.received(canvas, "onStart").size)
        // This is Flutter's own dispose for view 0. It sends exactly one onStop, and after it the
        // canvas channel answers notImplemented.
        app.call("flutter/platform_views", "dispose", mapOf("id" to 0))
        assertEquals(1, app.received(canvas, "onStop").size)
        assertEquals(true, app.call(canvas, "getLayers").notImplemented)

        // Built directly and never placed in a window, so its channel exists but answers getLayers
        // with error code "500".
        FlutterDrawingView(app.activity, app.dart, 7)
        assertEquals("500", app.call("com.bribevel.sketches/drawingview_7", "getLayers").errorCode)
    }

    @Test
    fun brushSettingsReachTheEngineAndComeBackWithThePreset() {
        // The colour's top byte is 0x80, which loadPreset reports as alpha 128/255, about 0.502.
        app.call(canvas, "setColor", mapOf("color" to 0x80FF0000))
        // setBrushSize echoes the size as a float, so 40 becomes 40f.
        assertEquals(40f, app.call(canvas, "setBrushSize", mapOf("size" to 40, "apply" to true)).value)
        app.call(canvas, "setBrushOpacity", mapOf("opacity" to 0.5))
        app.call(canvas, "setBrushComposing", mapOf("mode" to 2))
        // The preset comes back with the width, size, opacity and blend mode set above; dried is
        // false because nothing was dried.
        val preset = app.call(canvas, "loadPreset", mapOf("preset" to "pencil.02")).value
        assertEquals(
            mapOf("alpha" to 128 / 255f, "opacity" to 0.5f, "width" to 40f, "size" to 40f, "blendMode" to 2, "dried" to false),
            preset
        )
    }

    @Test
    fun strokeLandsInTheSelectedLayerAndNotifiesDart() {
        app.call(canvas, "setColor", mapOf("color" to 0xFF0000FF))
        app.stroke(canvas, 10.0 to 10.0, 30.0 to 10.0, 50.0 to 10.0)
        // onLayerUpdate can arrive frames after the stroke ends, so the looper is run until it
        // does.
        app.waitFor { app.received(canvas, "onLayerUpdate").isNotEmpty() }

        assertEquals(0xFF0000FF.toInt(), app.colorAt(canvas, 40.0, 10.0))
        // The first stroke makes the canvas wet, which gives exactly one false notice.
        assertEquals(listOf(false), dryNotices())
        assertEquals(mapOf("canUndo" to true, "canRedo" to false), app.received(canvas, "onStackUpdate").last().arguments)
        val layers = app.received(canvas, "onLayerUpdate").last().arguments as List<*>
        assertEquals(true, (layers[0] as Map<*, *>)["updated"])
    }

    @Test
    fun stylusStrokePaintsToo() {
        app.call(canvas, "setColor", mapOf("color" to 0xFF00FF00))
        // With isStylus true the START is still accepted. The stroke runs from x 10 to 40 at y 60,
        // so x 25 turns green.
        assertEquals(true, app.pan(canvas, "START", 10.0, 60.0, isStylus = true))
        app.pan(canvas, "END", 40.0, 60.0, isStylus = true)
        assertEquals(0xFF00FF00.toInt(), app.colorAt(canvas, 25.0, 60.0))
    }

    @Test
    fun twoFingerStartAwayFromAStickerIsRefusedUntilTheNextStart() {
        // A second finger at (50, 50) holds no sticker, so START is refused. The UPDATE and END of
        // the same gesture are refused too, nothing is drawn, and the paper colour stays.
        assertEquals(false, app.pan(canvas, "START", 10.0, 10.0, second = 50.0 to 50.0))
        assertEquals(false, app.pan(canvas, "UPDATE", 30.0, 10.0, second = 60.0 to 60.0))
        assertEquals(false, app.pan(canvas, "END", 40.0, 10.0, second = 60.0 to 60.0))
        assertEquals(0xFFEFEFEF.toInt(), app.colorAt(canvas, 30.0, 10.0))
        // A new one-finger START is accepted again.
        assertEquals(true, app.pan(canvas, "START", 10.0, 10.0))
    }

    @Test
    fun paperColourShowsWhereNothingIsDrawn() {
        assertEquals(0xFFEFEFEF.toInt(), app.colorAt(canvas, 100.0, 100.0))
        // grain and grainColor are null. The new colour shows at a point where nothing is drawn.
        app.call(canvas, "setPaper", mapOf("paper" to "canvas", "color" to 0xFFFFEEDD, "grain" to null, "grainColor" to null))
        assertEquals(0xFFFFEEDD.toInt(), app.colorAt(canvas, 100.0, 100.0))
    }

    @Test
    fun dryAndWetNoticesAreSentOnlyOnAChange() {
        app.stroke(canvas, 10.0 to 10.0, 50.0 to 10.0)
        app.stroke(canvas, 10.0 to 20.0, 50.0 to 20.0)
        // The two strokes give a single false (wet) notice, and the two dry calls a single true,
        // so the list is [false, true].
        app.call(canvas, "dry")
        app.call(canvas, "dry")
        assertEquals(listOf(false, true), dryNotices())
    }
}
