// Stand-in for the native library "engine" behind DrawingRenderer's external functions, which is not
// in the repo. A shadow of those natives alone: no GL, no canned answers. It keeps what the project's
// calls set (frame size, paper, layers with their pixels, brush, history, sticker) and answers from
// it; each listener is called back at once.
package com.bribevel.sketches.stubs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.bribevel.sketches.engine.DrawingRenderer
import java.io.ByteArrayOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DrawingRenderer::class)
class ShadowDrawingRenderer {
    class Layer(var pixels: IntArray, val uid: String) {
        var mode = 0
        var hidden = false
        var opacity = 1f
        var alphaLocked = false

        fun copy(uid: String = this.uid) = Layer(pixels.clone(), uid).also {
            it.mode = mode; it.hidden = hidden; it.opacity = opacity; it.alphaLocked = alphaLocked
        }
    }

    private class Step(val tag: String, val layers: List<Layer>, val selected: Int)

    private var width = 0
    private var height = 0
    private var uids = 0
    // Layer 0 is the paper; its pixels stay empty and paperColor stands for them
    private var layers = mutableListOf(newLayer(), newLayer())
    private var selected = 1
    private var paperColor = Color.WHITE

    private var brushColor = Color.BLACK
    private var brushWidth = 10f
    private var strokeOpacity = 1f
    private var brushMode = 0
    private var closePathSmoothing = false
    /** The pattern file and rotation of the last fill, as the project's calls set them. */
    var fillPattern: String? = null
        private set
    var fillRotation = 0f
        private set
    private var wet = false

    private var undoListener: DrawingRenderer.UndoStackListener? = null
    private var fillingListener: DrawingRenderer.FillingListener? = null
    private val undos = mutableListOf<Step>()
    private val redos = mutableListOf<Step>()
    private var groupDepth = 0
    private var groupStart: Step? = null

    private var stroke: MutableList<Float>? = null
    private var strokeStart: Step? = null
    private var sticker: IntArray? = null
    private var stickerBounds = IntArray(4)

    private fun newLayer() = Layer(IntArray(width * height), "layer-${uids++}")

    private fun snapshot(tag: String) = Step(tag, layers.map { it.copy() }, selected)

    private fun restore(step: Step) {
        layers = step.layers.map { it.copy() }.toMutableList()
        selected = step.selected
    }

    private fun tagBytes(tag: String) = (tag + "\u0000").toByteArray()

    /** Records one undo step from the state before it, unless a group is open. */
    private fun record(before: Step) {
        redos.clear()
        if (groupDepth > 0) return
        undos.add(before)
        undoListener?.onUndoStackStackEvent(tagBytes(before.tag))
    }

    private fun change(what: Int, block: () -> Unit) {
        val before = snapshot("layer#$what")
        block()
        record(before)
    }

    // Surface and frame

    @Implementation
    fun OnSurfaceChanged(width: Int, height: Int, xdpi: Float, ydpi: Float) = SetDrawingFrame(0, 0, width, height)

    @Implementation
    fun SetDrawingFrame(x: Int, y: Int, width: Int, height: Int) {
        if (width == this.width && height == this.height) return
        for (layer in layers) {
            val pixels = IntArray(width * height)
            for (row in 0 until minOf(height, this.height)) {
                System.arraycopy(layer.pixels, row * this.width, pixels, row * width, minOf(width, this.width))
            }
            layer.pixels = pixels
        }
        this.width = width
        this.height = height
    }

    @Implementation
    fun FlushAllEvents() = true

    // Paper

    @Implementation
    fun SetBackgroundColor(r: Float, g: Float, b: Float) {
        paperColor = Color.argb(1f, r, g, b)
    }

    @Implementation
    fun SetPaper(
        paperName: String, color: FloatArray, texturePath: String?, weavePath: String?,
        listener: DrawingRenderer.PaperSetListener, autoBleedingEffect: Boolean
    ) {
        paperColor = Color.argb(color[3], color[0], color[1], color[2])
        listener.onPaperSet()
    }

    // Brush

    @Implementation
    fun SetBrushColor(r: Float, g: Float, b: Float) {
        brushColor = Color.argb(Color.alpha(brushColor) / 255f, r, g, b)
    }

    @Implementation
    fun SetBrushAlpha(alpha: Float) {
        brushColor = (brushColor and 0xFFFFFF) or ((alpha * 255f + 0.5f).toInt() shl 24)
    }

    @Implementation
    fun SetBrushWidth(width: Float, pressure: Boolean) {
        brushWidth = width
    }

    @Implementation
    fun GetBrushWidth() = brushWidth

    @Implementation
    fun SetStrokeOpacity(value: Float) {
        strokeOpacity = value
    }

    @Implementation
    fun SetBrushCompositingMode(composite: Int) {
        brushMode = composite
    }

    @Implementation
    fun SetTesselatorClosePathSmoothingEnable(closePathSmoothingEnable: Boolean) {
        closePathSmoothing = closePathSmoothingEnable
    }

    /** Answers with what the brush and the selected layer hold. */
    @Implementation
    fun LoadPreset(name: String, presetListener: DrawingRenderer.PresetLoadedListener) {
        presetListener.onPresetLoaded(
            true, Color.alpha(brushColor) / 255f, strokeOpacity, brushWidth, brushMode, layers[selected].alphaLocked
        )
    }

    @Implementation
    fun IsMainLayerWet() = wet

    @Implementation
    fun DryMainLayer(): Boolean = wet.also { wet = false }

    // Strokes: finger and stylus paint the brush colour into the selected layer; other fingers don't

    @Implementation
    fun OnTouchBegan(x: Float, y: Float, time: Long) {
        strokeStart = snapshot("layer#$selected")
        stroke = mutableListOf(x, y)
        paintDisc(x, y)
    }

    @Implementation
    fun OnTouchMoved(x: Float, y: Float, time: Long) {
        val points = stroke ?: return
        val lastX = points[points.size - 2]
        val lastY = points[points.size - 1]
        val steps = maxOf(1, (Math.hypot((x - lastX).toDouble(), (y - lastY).toDouble()) / maxOf(1f, brushWidth / 4f)).toInt())
        for (i in 1..steps) paintDisc(lastX + (x - lastX) * i / steps, lastY + (y - lastY) * i / steps)
        points.add(x); points.add(y)
    }

    @Implementation
    fun OnTouchEnded(x: Float, y: Float, time: Long) {
        OnTouchMoved(x, y, time)
        val points = stroke ?: return
        val before = strokeStart!!
        stroke = null
        if (closePathSmoothing) {
            // The traced path is handed over to be filled or cut, not painted
            restore(before)
            fillingListener?.onTesselationNeeded(points.toFloatArray())
        } else {
            wet = true
            record(before)
        }
    }

    @Implementation
    fun OnStylusTouchBegan(x: Float, y: Float, time: Long, pressure: Float, windowIsSmall: Boolean, altitude: Float, azimuth: Float, orientation: Float) =
        OnTouchBegan(x, y, time)

    @Implementation
    fun OnStylusTouchMoved(x: Float, y: Float, time: Long, pressure: Float, altitude: Float, azimuth: Float, orientation: Float) =
        OnTouchMoved(x, y, time)

    @Implementation
    fun OnStylusTouchEnded(x: Float, y: Float, time: Long, pressure: Float, altitude: Float, azimuth: Float, orientation: Float) =
        OnTouchEnded(x, y, time)

    private fun paintDisc(cx: Float, cy: Float) {
        val layer = layers[selected]
        val r = maxOf(1f, brushWidth / 2f)
        for (y in maxOf(0, (cy - r).toInt())..minOf(height - 1, (cy + r).toInt())) {
            for (x in maxOf(0, (cx - r).toInt())..minOf(width - 1, (cx + r).toInt())) {
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > r * r) continue
                if (layer.alphaLocked && Color.alpha(layer.pixels[y * width + x]) == 0) continue
                layer.pixels[y * width + x] = brushColor
            }
        }
    }

    @Implementation
    fun GetColorAtPoint(x: Float, y: Float, callback: DrawingRenderer.ColorListener) {
        val i = x.toInt().coerceIn(0, width - 1) + y.toInt().coerceIn(0, height - 1) * width
        val color = layers.drop(1).lastOrNull { !it.hidden && Color.alpha(it.pixels[i]) != 0 }?.pixels?.get(i) ?: paperColor
        callback.onColorReady(floatArrayOf(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f))
    }

    // Layers

    @Implementation
    fun NumberOfLayers() = layers.size

    @Implementation
    fun SetLayerIndex(layerIndex: Int) {
        selected = layerIndex
    }

    @Implementation
    fun GetLayerIndex() = selected

    @Implementation
    fun GetUniqueIdentifier(what: Int) = layers[what].uid

    @Implementation
    fun AddLayer(width: Int, height: Int, useExisting: Boolean) = change(layers.size) { layers.add(newLayer()) }

    @Implementation
    fun DeleteLayer(what: Int) = change(what) {
        layers.removeAt(what)
        selected = selected.coerceAtMost(layers.size - 1)
    }

    @Implementation
    fun Move(what: Int, index: Int) = change(index) { layers.add(index, layers.removeAt(what)) }

    @Implementation
    fun Duplicate(what: Int) = change(what + 1) { layers.add(what + 1, layers[what].copy("layer-${uids++}")) }

    /** Draws layer what and layer index into one, in their order, at index's place, and removes what. */
    @Implementation
    fun Merge(what: Int, index: Int) = change(index) {
        val lower = layers[minOf(what, index)]
        val upper = layers[maxOf(what, index)]
        val merged = IntArray(lower.pixels.size) { over(lower.pixels[it], upper.pixels[it], upper.opacity) }
        layers[index].pixels = merged
        layers.removeAt(what)
    }

    @Implementation
    fun Flip(what: Int, horizontal: Boolean) = change(what) {
        val src = layers[what].pixels
        layers[what].pixels = IntArray(src.size) {
            val x = it % width
            val y = it / width
            if (horizontal) src[y * width + width - 1 - x] else src[(height - 1 - y) * width + x]
        }
    }

    @Implementation
    fun EraseLayer(what: Int, selectionEdges: Boolean) = change(what) { layers[what].pixels.fill(0) }

    @Implementation
    fun SetCompositingMode(what: Int, composite: Int) {
        layers[what].mode = composite
    }

    @Implementation
    fun GetCompositingMode(what: Int) = layers[what].mode

    @Implementation
    fun SetHidden(what: Int, hidden: Boolean) {
        layers[what].hidden = hidden
    }

    @Implementation
    fun IsHidden(what: Int) = layers[what].hidden

    @Implementation
    fun SetOpacity(what: Int, opacity: Float, useStickies: Boolean) {
        layers[what].opacity = opacity
    }

    @Implementation
    fun GetOpacity(what: Int) = layers[what].opacity

    @Implementation
    fun SetAlphaLocked(what: Int, isAlphaLocked: Boolean) {
        layers[what].alphaLocked = isAlphaLocked
    }

    @Implementation
    fun IsAlphaLocked(what: Int) = layers[what].alphaLocked

    // Images in and out, as RGBA bytes scaled from the frame

    @Implementation
    fun GetLayerCurrentRawData(what: Int, listener: DrawingRenderer.LayerRawDataReadyListener, width: Int, height: Int, bitsPerPixel: Boolean) =
        listener.onLayerRawDataReady(what, rgba(layers[what].pixels, width, height))

    /** Composes the visible layers, over the paper unless layer 0 is hidden. */
    @Implementation
    fun GetPreviewRawData(listener: DrawingRenderer.PreviewRawDataReadyListener, width: Int, height: Int, bitsPerPixel: Boolean, paperTransform: Boolean) {
        val composed = IntArray(this.width * this.height) { if (layers[0].hidden) 0 else paperColor }
        for (layer in layers.drop(1).filter { !it.hidden }) {
            for (i in composed.indices) composed[i] = over(composed[i], layer.pixels[i], layer.opacity)
        }
        listener.onPreviewRawDataReady(rgba(composed, width, height))
    }

    @Implementation
    fun SetLayerBasePNG(what: Int, data: ByteArray, listener: DrawingRenderer.LayerBasePNGSetListener) {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        if (bitmap != null) change(what) {
            Bitmap.createScaledBitmap(bitmap, width, height, false).getPixels(layers[what].pixels, 0, width, 0, 0, width, height)
        }
        listener.onLayerBasePNGSet(what)
    }

    /** Draws frame-sized RGBA bytes over the layer. */
    @Implementation
    fun BlendLayerWithRawData(intoLayer: Int, pixels: ByteArray, x: Int, y: Int, flipMatrix: Boolean) = change(intoLayer) {
        val layer = layers[intoLayer]
        for (i in 0 until minOf(layer.pixels.size, pixels.size / 4)) {
            fun byte(k: Int) = pixels[i * 4 + k].toInt() and 0xFF
            layer.pixels[i] = over(layer.pixels[i], Color.argb(byte(3), byte(0), byte(1), byte(2)), 1f)
        }
    }

    private fun rgba(pixels: IntArray, w: Int, h: Int): ByteArray {
        val out = ByteArray(w * h * 4)
        for (y in 0 until h) for (x in 0 until w) {
            val c = pixels[(y * height / h) * width + x * width / w]
            val o = (y * w + x) * 4
            out[o] = Color.red(c).toByte(); out[o + 1] = Color.green(c).toByte()
            out[o + 2] = Color.blue(c).toByte(); out[o + 3] = Color.alpha(c).toByte()
        }
        return out
    }

    /** The source colour over the destination, with the source's opacity. */
    private fun over(dst: Int, src: Int, opacity: Float): Int {
        val sa = Color.alpha(src) / 255f * opacity
        val da = Color.alpha(dst) / 255f
        val a = sa + da * (1 - sa)
        if (a == 0f) return 0
        fun mix(s: Int, d: Int) = (s * sa + d * da * (1 - sa)) / a / 255f
        return Color.argb(a, mix(Color.red(src), Color.red(dst)), mix(Color.green(src), Color.green(dst)), mix(Color.blue(src), Color.blue(dst)))
    }

    // History

    @Implementation
    fun SetUndoStackHandler(undoStackListener: DrawingRenderer.UndoStackListener) {
        undoListener = undoStackListener
    }

    @Implementation
    fun InitUndoManager() {
        undos.clear()
        redos.clear()
    }

    @Implementation
    fun CanUndo() = undos.isNotEmpty()

    @Implementation
    fun CanRedo() = redos.isNotEmpty()

    @Implementation
    fun Undo() {
        val step = undos.removeLastOrNull() ?: return
        redos.add(snapshot(step.tag))
        restore(step)
        undoListener?.onUndoStackUndoEvent(tagBytes(step.tag))
    }

    @Implementation
    fun Redo() {
        val step = redos.removeLastOrNull() ?: return
        undos.add(snapshot(step.tag))
        restore(step)
        undoListener?.onUndoStackRedoEvent(tagBytes(step.tag))
    }

    @Implementation
    fun OpenUndoGroup() {
        if (groupDepth++ == 0) groupStart = snapshot("layer#$selected")
    }

    @Implementation
    fun CloseUndoGroup() {
        if (groupDepth == 0) return
        if (--groupDepth == 0) record(groupStart!!)
    }

    // Fill tool

    @Implementation
    fun SetFillingHandler(listener: DrawingRenderer.FillingListener) {
        fillingListener = listener
    }

    /** Fills the region of like colour around the point with the brush colour at the given alpha. */
    @Implementation
    fun FillLayerWithColorAtPosition(
        what: Int, x: Float, y: Float, alpha: Float, rotation: Float, blue: Float,
        patternPaths: Array<String?>, builtinRotationFactors: FloatArray, punctuateSpreads: IntArray
    ) {
        fillPattern = patternPaths[0]
        fillRotation = rotation
        if (x < 0 || y < 0 || x >= width || y >= height) return
        change(what) {
            val pixels = layers[what].pixels
            val start = x.toInt() + y.toInt() * width
            val target = pixels[start]
            val fill = withAlpha(alpha)
            if (target == fill) return@change
            val todo = ArrayDeque(listOf(start))
            while (todo.isNotEmpty()) {
                val i = todo.removeLast()
                if (pixels[i] != target) continue
                pixels[i] = fill
                if (i % width > 0) todo.add(i - 1)
                if (i % width < width - 1) todo.add(i + 1)
                if (i >= width) todo.add(i - width)
                if (i < pixels.size - width) todo.add(i + width)
            }
        }
    }

    /**
     * Fills the pathCount paths (ranges of points in pathRanges) with the brush colour at the given
     * alpha.
     */
    @Implementation
    fun TesselationHandlerReturn(
        flip: Boolean, closePath: Boolean, pathCount: Int, inPoints: FloatArray?, pathRanges: LongArray?,
        brush: String?, alpha: Float, rotation: Float, brushSpeedSpread: Float,
        patternPaths: Array<String?>, builtinRotationFactors: FloatArray, punctuateData: IntArray
    ) {
        if (pathCount == 0 || inPoints == null || pathRanges == null) return
        fillPattern = patternPaths[0]
        fillRotation = rotation
        change(selected) {
            val pixels = layers[selected].pixels
            val fill = withAlpha(alpha)
            for (p in 0 until pathCount) {
                forEachInside(inPoints, pathRanges[p * 2].toInt(), pathRanges[p * 2 + 1].toInt()) { pixels[it] = fill }
            }
        }
    }

    private fun withAlpha(alpha: Float) = (brushColor and 0xFFFFFF) or ((alpha * 255f + 0.5f).toInt() shl 24)

    /** Calls block with the index of each pixel inside the polygon of points from..until (even-odd rule). */
    private fun forEachInside(points: FloatArray, from: Int, until: Int, block: (Int) -> Unit) {
        for (y in 0 until height) for (x in 0 until width) {
            var inside = false
            var j = until - 1
            for (i in from until until) {
                val xi = points[i * 2]; val yi = points[i * 2 + 1]
                val xj = points[j * 2]; val yj = points[j * 2 + 1]
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
                j = i
            }
            if (inside) block(y * width + x)
        }
    }

    // Cutter: the sticker is a frame-sized image with the bounds of its pixels

    @Implementation
    fun StickerExists() = sticker != null

    @Implementation
    fun IsTouchInsideSticker(x: Float, y: Float) = sticker != null &&
        x >= stickerBounds[0] && y >= stickerBounds[1] && x <= stickerBounds[2] && y <= stickerBounds[3]

    @Implementation
    fun CreateStickerFromLayer(from: Int) = cut(from) { true }

    @Implementation
    fun EraseLayerWithPaths(what: Int, pathCount: Int, inPoints: FloatArray, pathRanges: LongArray) {
        val inside = BooleanArray(width * height)
        for (p in 0 until pathCount) {
            forEachInside(inPoints, pathRanges[p * 2].toInt(), pathRanges[p * 2 + 1].toInt()) { inside[it] = true }
        }
        cut(what) { inside[it] }
    }

    /** Moves the layer's pixels where take holds into the sticker; no pixel there leaves no sticker. */
    private fun cut(what: Int, take: (Int) -> Boolean) {
        val pixels = layers[what].pixels
        val cut = IntArray(pixels.size) { if (take(it)) pixels[it] else 0 }
        val painted = cut.indices.filter { Color.alpha(cut[it]) != 0 }
        if (painted.isEmpty()) return
        change(what) { for (i in painted) pixels[i] = 0 }
        sticker = cut
        stickerBounds = intArrayOf(
            painted.minOf { it % width }, painted.first() / width, painted.maxOf { it % width }, painted.last() / width
        )
    }

    @Implementation
    fun ApplySticker() {
        val cut = sticker ?: return
        change(selected) {
            val pixels = layers[selected].pixels
            for (i in pixels.indices) pixels[i] = over(pixels[i], cut[i], 1f)
        }
        sticker = null
    }

    /** The sticker's bounds as a PNG; null without a sticker. */
    @Implementation
    fun GetStickerPNG(listener: DrawingRenderer.StickerPNGReadyListener) {
        val cut = sticker ?: return listener.onStickerPNGReady(null)
        val (left, top, right, bottom) = stickerBounds.toList()
        val bitmap = Bitmap.createBitmap(right - left + 1, bottom - top + 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(cut, top * width + left, width, 0, 0, bitmap.width, bitmap.height)
        val png = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        listener.onStickerPNGReady(png.toByteArray())
    }
}
