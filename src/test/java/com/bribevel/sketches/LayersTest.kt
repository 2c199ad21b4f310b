/*
 * Checks layer operations and undo history through one drawing view, each test starting with a
 * fresh canvas and a cleared history. Layers are read as the list of maps from getLayers, found by
 * index, uid or the selected flag. Paint is checked with getColor at the middle of horizontal
 * lines drawn by paint.
 */
package com.bribevel.sketches

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Layers, and the history of their changes, from Dart through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LayersTest {
    private val app = DartSide()
    private val canvas = app.createCanvas()
    private val paper = 0xFFEFEFEF.toInt()

    init {
        app.call(canvas, "clearHistory")
    }

    /**
     * stack false keeps the creation out of the undo history.
     */
    private fun create(index: Int) = app.call(canvas, "createLayer", mapOf("index" to index, "stack" to false, "width" to 100, "height" to 100))

    /**
     * The index of the first layer marked selected, or -1 if none is.
     */
    private fun selected() = app.layers(canvas).indexOfFirst { it["selected"] == true }

    /**
     * Selects the layer, sets the colour and strokes from x 10 to 50 at height y, so (30, y) shows
     * that colour.
     */
    private fun paint(layer: Int, color: Long, y: Double) {
        app.call(canvas, "configureLayer", mapOf("index" to layer, "selected" to true))
        app.call(canvas, "setColor", mapOf("color" to color))
        app.stroke(canvas, 10.0 to y, 50.0 to y)
    }

    @Test
    fun createAndDeleteKeepTheSelectionOnTheRightLayer() {
        // A new layer becomes selected. Inserting at 0 shifts the earlier layers down one, so
        // their uids reappear from index 1 in the same order.
        create(1)
        assertEquals(1, selected())
        val uids = app.layers(canvas).map { it["uid"] }
        create(0)
        assertEquals(0, selected())
        assertEquals(uids, app.layers(canvas).drop(1).map { it["uid"] })

        // Deleting the unselected layer 1 leaves 2 of 3 layers; deleting the selected one then
        // moves the selection to 0.
        app.call(canvas, "deleteLayer", mapOf("index" to 1))
        assertEquals(2, app.layers(canvas).size)
        app.call(canvas, "configureLayer", mapOf("index" to 1, "selected" to true))
        app.call(canvas, "deleteLayer", mapOf("index" to 1))
        assertEquals(0, selected())

        paint(0, 0xFFFF0000, 10.0)
        app.call(canvas, "configureLayer", mapOf("index" to 0, "hidden" to true, "opacity" to 40, "compositingMode" to 1))
        // Deleting the only layer still leaves one. It has the defaults (mode 0, shown, opacity
        // 100, selected, no alpha lock) and no paint, so paper shows at (30, 10).
        app.call(canvas, "deleteLayer", mapOf("index" to 0))
        val last = app.layers(canvas).single()
        assertEquals(listOf(0, false, 100, true, false), listOf(last["compositingMode"], last["hidden"], last["opacity"], last["selected"], last["alphaLock"]))
        assertEquals(paper, app.colorAt(canvas, 30.0, 10.0))
    }

    @Test
    fun moveCopyMergeFlipEraseAndConfigure() {
        // Red at y 10 on layer 0, then blue at y 20 on the new layer 1.
        paint(0, 0xFFFF0000, 10.0)
        create(1)
        paint(1, 0xFF0000FF, 20.0)
        val blue = app.layers(canvas)[1]["uid"]
        // A move keeps the uid, so the blue layer is found at its new index by uid.
        app.call(canvas, "moveLayer", mapOf("index" to 1, "newIndex" to 0))
        assertEquals(blue, app.layers(canvas)[0]["uid"])
        // The copy makes three layers, and index 1 does not carry the blue layer's uid.
        app.call(canvas, "copyLayer", mapOf("index" to 0))
        assertEquals(3, app.layers(canvas).size)
        assertNotEquals(blue, app.layers(canvas)[1]["uid"])

        // Upward, layer 0 goes into layer 2, which ends at 1 and is selected; downward, into the target
        app.call(canvas, "mergeLayers", mapOf("index1" to 0, "index2" to 2))
        assertEquals(2, app.layers(canvas).size)
        assertEquals(1, selected())
        // Merging 1 down into 0 leaves one layer holding both the blue line at y 20 and the red
        // one at y 10.
        app.call(canvas, "mergeLayers", mapOf("index1" to 1, "index2" to 0))
        assertEquals(1, app.layers(canvas).size)
        assertEquals(0xFF0000FF.toInt(), app.colorAt(canvas, 30.0, 20.0))
        assertEquals(0xFFFF0000.toInt(), app.colorAt(canvas, 30.0, 10.0))

        // A horizontal flip maps x to width - 1 - x, so the red at x 30 moves to width - 31.
        val width = app.activity.window.decorView.width
        app.call(canvas, "flipLayer", mapOf("index" to 0, "horizontally" to true))
        assertEquals(paper, app.colorAt(canvas, 30.0, 10.0))
        assertEquals(0xFFFF0000.toInt(), app.colorAt(canvas, width - 1 - 30.0, 10.0))
        // Erasing with stack false clears the layer without a history step.
        app.call(canvas, "eraseLayer", mapOf("index" to 0, "stack" to false))
        assertEquals(paper, app.colorAt(canvas, width - 1 - 30.0, 10.0))

        // configureLayer changes only the keys it is given, so hidden stays false.
        app.call(canvas, "configureLayer", mapOf("index" to 0, "compositingMode" to 2, "opacity" to 40, "alphaLock" to true))
        val layer = app.layers(canvas)[0]
        assertEquals(listOf(2, false, 40, true), listOf(layer["compositingMode"], layer["hidden"], layer["opacity"], layer["alphaLock"]))
    }

    @Test
    fun undoRedoGroupsAndClearedHistory() {
        app.call(canvas, "setColor", mapOf("color" to 0xFFFF0000))
        // The history was cleared at start and holds only this stroke, so after undo canUndo is
        // false and canRedo is true.
        app.stroke(canvas, 10.0 to 10.0, 50.0 to 10.0)
        app.call(canvas, "undo")
        assertEquals(paper, app.colorAt(canvas, 30.0, 10.0))
        assertEquals(mapOf("canUndo" to false, "canRedo" to true), app.received(canvas, "onStackUpdate").last().arguments)
        app.call(canvas, "redo")
        assertEquals(0xFFFF0000.toInt(), app.colorAt(canvas, 30.0, 10.0))

        // The strokes between startUndoGroup and finishUndoGroup undo as one step: the lines at y
        // 30 and 50 go, and the line at y 10 stays.
        app.call(canvas, "startUndoGroup")
        app.stroke(canvas, 10.0 to 30.0, 50.0 to 30.0)
        app.stroke(canvas, 10.0 to 50.0, 50.0 to 50.0)
        app.call(canvas, "finishUndoGroup")
        app.call(canvas, "undo")
        assertEquals(listOf(0xFFFF0000.toInt(), paper, paper), listOf(10.0, 30.0, 50.0).map { app.colorAt(canvas, 30.0, it) })

        // After clearing, undo has nothing to take back, so the red line remains.
        app.call(canvas, "clearHistory")
        app.call(canvas, "undo")
        assertEquals(0xFFFF0000.toInt(), app.colorAt(canvas, 30.0, 10.0))
    }

    @Test
    fun aStrokeMarksOnlyItsOwnLayerUpdated() {
        // There are two layers and only layer 0 is painted. Layer 0's map has updated true, and
        // layer 1's has no updated key, read as null.
        create(1)
        paint(0, 0xFFFF0000, 10.0)
        app.waitFor { app.received(canvas, "onLayerUpdate").isNotEmpty() }
        val layers = app.received(canvas, "onLayerUpdate").last().arguments as List<*>
        assertEquals(listOf(true, null), layers.map { (it as Map<*, *>)["updated"] })
    }
}
