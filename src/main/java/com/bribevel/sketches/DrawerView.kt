/*
 * Hosts a DrawingRenderer in a GLSurfaceView and turns UI requests (presets, colors, layers, undo,
 * paper, touches) into renderer calls, reporting results back through DrawingEventListener.
 * Renderer layer 0 is the paper, so UI layer indices are shifted by one on the way in, and
 * layerCount leaves the paper out. Most mutating methods issue a renderer call, hand the caller's
 * callback to renderer.post, and then call requestRedraw, because the surface only renders when
 * asked. A touch START starts a Choreographer loop that feeds brush speed to the renderer every
 * frame until END. The wet state is cached so that notifyDry fires only when it changes.
 */
package com.bribevel.sketches

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLSurfaceView
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import androidx.core.content.FileProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.bribevel.sketches.engine.DrawingRenderer
import com.bribevel.sketches.engine.DrawingRenderer.ColorListener
import com.bribevel.sketches.engine.DrawingRenderer.CompositingMode
import com.bribevel.sketches.engine.DrawingRenderer.LayerBasePNGSetListener
import com.bribevel.sketches.engine.DrawingRenderer.LayerRawDataReadyListener
import com.bribevel.sketches.engine.DrawingRenderer.PaperSetListener
import com.bribevel.sketches.engine.DrawingRenderer.PresetLoadedListener
import com.bribevel.sketches.engine.DrawingRenderer.PreviewRawDataReadyListener
import com.bribevel.sketches.engine.DrawingRenderer.StickerPNGReadyListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor takes a listener, so the view is built in code and the lint check for inflatable
 * constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
class DrawerView(context: Context, private val listener: DrawingEventListener) : GLSurfaceView(context), DrawingRenderer.RendererListener, DrawingRenderer.FillingListener {

	/**
	 * START begins a stroke and the frame loop, UPDATE moves it, and END finishes it and stops the
	 * loop.
	 */
	enum class TouchPhase { START, UPDATE, END }

	/**
	 * Primary touch position at the previous frame tick. The frame callback measures speed from
	 * here to touchX/touchY.
	 */
	private var startX = 0f
	private var startY = 0f
	private var touchX = 0f
	private var touchY = 0f
	/**
	 * Time of the previous frame tick, in seconds.
	 */
	private var lastFrameTime = 0f

	/**
	 * Set only at START and kept for the whole gesture. While true, the second finger acts as the
	 * primary point.
	 */
	private var stickerDragging = false
	/**
	 * The frame callback re-registers itself only while this is true.
	 */
	private var frameLoopActive = false
	/**
	 * Once set, onTouch returns false for the rest of the gesture. It is reset at the next START.
	 */
	private var panRejected = false
	/**
	 * Null means unknown, so the next updateWetState always notifies.
	 */
	private var lastWetState: Boolean? = null

	/**
	 * Brush values cached from the last preset that loaded successfully. A failed load leaves the
	 * previous values in place.
	 */
	private var alpha = 0f
	private var opacity = 0f
	private var brushWidth = 0f
	private var blendMode = 0
	private var alphaLocked = false

	private var presetName = ""
	/**
	 * Text after "fill.", split on "%". The first segment names the pattern or starts with
	 * "color", a segment starting with "a" gives alpha percent, and one starting with "r" gives
	 * rotation in degrees.
	 */
	private var patternSpec = ""
	private val renderer = DrawingRenderer()

	/**
	 * "fill.dots%a50" sets presetName to "fill" and keeps "dots%a50" as the pattern spec. Any
	 * other name is used as the preset file name as is, and patternSpec keeps its old value. The
	 * callback runs on the UI thread even when loading fails, passing the cached values plus the
	 * renderer's current brush width.
	 */
	fun loadPreset(name: String, callback: (Float, Float, Float, Float, Int, Boolean) -> Unit) {
		if (name.startsWith("fill.")) {
			patternSpec = name.substring(5)
			presetName = "fill"
		} else {
			presetName = name
		}
		// Close-path smoothing is on only for the fill and cutter presets.
		renderer.SetTesselatorClosePathSmoothingEnable(presetName == "fill" || presetName == "cutter")
		Log.d(TAG, "loadPreset $name")
		renderer.LoadPreset("xmls/$presetName.xml", object : PresetLoadedListener {
			override fun onPresetLoaded(loaded: Boolean, a: Float, op: Float, bw: Float, mode: Int, locked: Boolean) {
				Log.d(TAG, "loaded ? $loaded, opacity: $op, brushWidth: $bw")
				post {
					if (loaded) {
						alpha = a; opacity = op; brushWidth = bw
						blendMode = mode; alphaLocked = locked
					}
					callback(alpha, opacity, renderer.GetBrushWidth(), brushWidth, blendMode, alphaLocked)
					updateWetState(renderer.IsMainLayerWet() && !alphaLocked)
				}
				requestRedraw()
			}
		})
		requestRedraw()
	}

	/**
	 * notifyDry receives the inverse of wet, and only on a change.
	 */
	private fun updateWetState(wet: Boolean) {
		if (lastWetState != wet) {
			lastWetState = wet
			listener.notifyDry(!wet)
		}
	}

	fun setOnPanRejected(rejected: Boolean) { panRejected = rejected }
	fun getOnPanRejected(): Boolean = panRejected

	// Feeds the renderer the finger speed since the previous frame while a stroke is active
	private val frameCallback = Choreographer.FrameCallback { frameTimeNanos ->
		val dx = touchX - startX
		val dy = touchY - startY
		val speed = sqrt(dx * dx + dy * dy)
		// Choreographer frame times share System.nanoTime's time base, which matches the seed set
		// at touch START.
		val currentTime = frameTimeNanos / 1_000_000_000f
		val deltaTime = currentTime - lastFrameTime
		val brushSpeed = if (deltaTime > 0) speed / deltaTime else 0f
		renderer.SetBrushSpeed(brushSpeed)
		lastFrameTime = currentTime
		startX = touchX
		startY = touchY
		requestRedraw()
		// Frame callbacks fire once, so the loop continues by posting itself again.
		if (frameLoopActive) startFrameLoop()
	}

	/**
	 * Sets up an OpenGL ES 2 context that is kept across pause. Rendering happens only on demand,
	 * so every change must be followed by requestRedraw.
	 */
	init {
		setEGLContextClientVersion(2)
		setPreserveEGLContextOnPause(true)
		renderer.initialize(context.applicationContext, this)
		setRenderer(renderer)
		renderMode = RENDERMODE_WHEN_DIRTY
	}

	fun setBrushOpacity(o: Float) = renderer.SetStrokeOpacity(o)
	fun setBrushComposing(mode: Int) = renderer.SetBrushCompositingMode(mode)

	/**
	 * After drying, the wet state is reported as dry before cb runs.
	 */
	fun dryMainLayer(cb: () -> Unit) {
		renderer.DryMainLayer()
		renderer.post {
			updateWetState(false)
			cb()
		}
		requestRedraw()
	}

	/**
	 * Returns the width the renderer actually holds, which callers use instead of the requested
	 * value.
	 */
	fun applyBrushWidth(width: Float, absolute: Boolean): Float {
		renderer.SetBrushWidth(width, absolute)
		return renderer.GetBrushWidth()
	}

	/**
	 * Splits an ARGB int into 0..1 components. For example, 0x80FF0000 gives alpha 128/255 ≈ 0.502
	 * and red 1.
	 */
	fun setColor(color: Int) {
		renderer.SetBrushAlpha(Color.alpha(color) / 255f)
		renderer.SetBrushColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f)
	}

	fun redo(cb: () -> Unit) {
		renderer.Redo()
		renderer.post(cb)
		requestRedraw()
	}

	/**
	 * Resets the cached wet state so the first stack event always notifies. Inside with(renderer),
	 * post, IsMainLayerWet, CanUndo and CanRedo resolve to the renderer, and getLayers resolves to
	 * this view.
	 */
	fun initUndoManager() {
		with(renderer) {
			lastWetState = null
			InitUndoManager()
			SetUndoStackHandler(UndoStackForwarder { key ->
				post {
					updateWetState(IsMainLayerWet())
					listener.notifyStackUpdate(CanUndo(), CanRedo())
					// The layer at the index parsed from the key is marked "updated". An
					// out-of-range index marks none.
					val idx = UndoStackForwarder.parseStackIndex(key)
					val layers = getLayers()
					if (idx in layers.indices) layers[idx]["updated"] = true
					listener.notifyLayerUpdate(layers)
				}
			})
		}
		requestRedraw()
	}

	fun undo(cb: () -> Unit) {
		renderer.Undo()
		renderer.post(cb)
		requestRedraw()
	}

	fun openUndoGroup(cb: () -> Unit) {
		renderer.OpenUndoGroup()
		renderer.post(cb)
		requestRedraw()
	}

	fun closeUndoGroup(cb: () -> Unit) {
		renderer.CloseUndoGroup()
		renderer.post(cb)
		requestRedraw()
	}

	/**
	 * With the cutter preset, the first tap makes a sticker from the current layer and the next
	 * tap applies it. With fill, the tap fills at the point using the pattern spec. Other presets
	 * pass a plain tap through.
	 */
	fun tap(x: Float, y: Float) {
		if (presetName == "cutter") {
			if (!renderer.StickerExists()) {
				renderer.CreateStickerFromLayer(renderer.GetLayerIndex())
				refreshStickerState()
			} else {
				renderer.ApplySticker()
			}
		} else if (presetName == "fill") {
			renderer.FillLayerWithColorAtPosition(
				renderer.GetLayerIndex(), x, y, getPatternAlpha(), getPatternRotation(), 1f,
				arrayOf(getPatternPath(), null), floatArrayOf(1f, 1f, 1f), intArrayOf(0, 0, 0)
			)
		} else {
			renderer.Tap(x, y)
		}
		requestRedraw()
	}

	/**
	 * "r90" gives −π/2, and portrait orientation subtracts another π/2, for −π. Without an "r"
	 * segment the angle is 0 before that adjustment. A non-numeric value throws.
	 */
	private fun getPatternRotation(): Float {
		var rad = -Math.toRadians(
			patternSpec.split("%").firstOrNull { it.startsWith("r") }?.substring(1)?.toDouble() ?: 0.0
		)
		if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			rad -= Math.PI / 2
		}
		return rad.toFloat()
	}

	/**
	 * "stripes%a40" gives "patterns/stripes.xml". A spec starting with "color" gives null.
	 */
	private fun getPatternPath(): String? {
		if (patternSpec.startsWith("color")) return null
		return "patterns/${patternSpec.split("%").first()}.xml"
	}

	/**
	 * "a40" gives 0.4, and no "a" segment gives 1. The value must be an integer or parsing throws.
	 */
	private fun getPatternAlpha(): Float {
		val aPart = patternSpec.split("%").firstOrNull { it.startsWith("a") } ?: return 1f
		return aPart.substring(1).toInt() / 100f
	}

	fun duplicateLayer(layer: Int, cb: () -> Unit) {
		renderer.Duplicate(layer + 1)
		renderer.post(cb)
		requestRedraw()
	}

	/**
	 * The destination layer becomes the selected layer.
	 */
	fun moveLayer(from: Int, to: Int, cb: () -> Unit) {
		Log.w(TAG, "move from $from to $to")
		val li = to + 1
		renderer.Move(from + 1, li)
		renderer.SetLayerIndex(li)
		renderer.post { cb() }
		requestRedraw()
	}

	/**
	 * The last remaining layer is never deleted. Instead it is erased and reset to compositing
	 * mode 0, visible, 100% opacity, selected, and not alpha-locked. When the top layer (renderer
	 * index old) is deleted, the layer below it is selected. cb waits until the count has dropped.
	 */
	fun deleteLayer(index: Int, cb: () -> Unit) {
		val old = this.layerCount
		Log.w(TAG, "deleteLayer $index - old count is $old")
		if (old == 1) {
			eraseLayer(index, true) { updateLayerProperties(index, 0, false, 100, true, false, cb) }
		} else {
			val li = index + 1
			renderer.DeleteLayer(li)
			if (old == li) renderer.SetLayerIndex(index)
			awaitLayerCount(old - 1, cb)
		}
	}

	/**
	 * A wet main layer is dried first. The new layer lands on top, at UI index old, and is moved
	 * to the requested index if that differs. Example: with 3 layers and index 1, it is moved from
	 * 3 to 1, which selects renderer layer 2.
	 */
	fun createLayer(index: Int, width: Int, height: Int, empty: Boolean, cb: () -> Unit) {
		val old = this.layerCount
		Log.w(TAG, "createLayer at index $index - current count is $old")
		if (renderer.IsMainLayerWet()) renderer.DryMainLayer()
		renderer.AddLayer(width, height, empty)
		awaitLayerCount(old + 1) {
			Log.w(TAG, "Layer created at index $index - current count is ${this.layerCount}")
			if (old != index) moveLayer(old, index, cb)
			else { renderer.SetLayerIndex(old + 1); cb() }
		}
		requestRedraw()
	}

	// Re-posts itself on the renderer until it reports the expected number of layers
	private fun awaitLayerCount(count: Int, cb: () -> Unit) {
		// Each check is a fresh renderer.post, so cb runs on the first check where the count
		// matches.
		renderer.post { if (count == this.layerCount) cb() else awaitLayerCount(count, cb) }
		requestRedraw()
	}

	/**
	 * Selection arithmetic: from 0 to 2 merges renderer 1 into 3 and selects renderer 2, while
	 * from 2 to 0 merges 3 into 1 and selects 1.
	 */
	fun mergeLayer(from: Int, to: Int, cb: () -> Unit) {
		val li = to + 1
		renderer.Merge(from + 1, li)
		renderer.SetLayerIndex(if (to > from) to else li)
		renderer.post(cb)
		requestRedraw()
	}

	fun eraseLayer(index: Int, keepBorders: Boolean, cb: () -> Unit) {
		renderer.EraseLayer(index + 1, keepBorders)
		renderer.post(cb)
		requestRedraw()
	}

	fun flipLayer(index: Int, horizontal: Boolean, cb: () -> Unit) {
		renderer.Flip(index + 1, horizontal)
		renderer.post(cb)
		requestRedraw()
	}

	/**
	 * An index at or past the layer count returns null without touching the renderer. Otherwise
	 * the pixels come back PNG-encoded.
	 */
	fun getLayerCurrentRawData(index: Int, width: Int, height: Int, cb: (ByteArray?) -> Unit) {
		if (index >= this.layerCount) {
			cb(null); return
		}
		renderer.GetLayerCurrentRawData(index + 1, object : LayerRawDataReadyListener {
			override fun onLayerRawDataReady(i: Int, d: ByteArray?) {
				post { encodePixelsToPng(width, height, d, cb) }
			}
		}, width, height, false)
		requestRedraw()
	}

	fun getPreviewRawData(w: Int, h: Int, paper: Boolean, png: Boolean, cb: (ByteArray?) -> Unit) {
		// Unless the paper is requested, renderer layer 0, the paper, is hidden for the capture
		// and shown again once the data arrives.
		if (!paper) renderer.SetHidden(0, true)
		renderer.GetPreviewRawData(object : PreviewRawDataReadyListener {
			override fun onPreviewRawDataReady(d: ByteArray?) {
				if (!paper) {
					renderer.SetHidden(0, false)
					requestRedraw()
				}
				// png returns PNG bytes; otherwise the raw pixels are passed back on the UI
				// thread.
				if (png) encodePixelsToPng(w, h, d, cb)
				else post { cb(d) }
			}
		}, w, h, false, false)
		requestRedraw()
	}

	fun blendLayerRawData(index: Int, data: ByteArray, cb: () -> Unit) {
		renderer.BlendLayerWithRawData(index + 1, data, CompositingMode.Normal.value, 0x303, false)
		renderer.post(cb)
		requestRedraw()
	}

	/**
	 * One map per UI layer, from index 0 upward, excluding the paper.
	 */
	fun getLayers(): List<HashMap<String, Any>> {
		return (0 until layerCount).mapTo(ArrayList()) { buildLayerInfo(it) }
	}

	fun updateLayerProperties(
		index: Int, compMode: Int?, isHidden: Boolean?, op: Int?,
		isSelected: Boolean?, isAlphaLocked: Boolean?, cb: () -> Unit
	) {
		val li = index + 1
		compMode?.let { renderer.SetCompositingMode(li, it) }
		isHidden?.let { renderer.SetHidden(li, it) }
		op?.let { renderer.SetOpacity(li, it / 100f, true) }
		if (isSelected == true) renderer.SetLayerIndex(li)
		isAlphaLocked?.let { renderer.SetAlphaLocked(li, it) }
		renderer.post(cb)
		requestRedraw()
	}

	/**
	 * Opacity is reported as 0..100, truncated, so 0.755 becomes 75.
	 */
	private fun buildLayerInfo(index: Int): HashMap<String, Any> {
		val li = index + 1
		return hashMapOf(
			"uid" to renderer.GetUniqueIdentifier(li),
			"index" to index,
			"compositingMode" to renderer.GetCompositingMode(li),
			"hidden" to renderer.IsHidden(li),
			"opacity" to (renderer.GetOpacity(li) * 100f).toInt(),
			"selected" to (renderer.GetLayerIndex() == li),
			"alphaLock" to renderer.IsAlphaLocked(li)
		)
	}

	fun getColorAtPoint(x: Float, y: Float, cb: (Int) -> Unit) {
		renderer.GetColorAtPoint(x, y, object : ColorListener {
			override fun onColorReady(color: FloatArray) {
				post {
					// RGBA components in 0..1 packed into an ARGB int
					val r = (color[0] * 255f + 0.5f).toInt()
					val g = (color[1] * 255f + 0.5f).toInt()
					val b = (color[2] * 255f + 0.5f).toInt()
					val a = (color[3] * 255f + 0.5f).toInt()
					cb((a shl 24) or (r shl 16) or (g shl 8) or b)
				}
			}
		})
		requestRedraw()
	}

	fun setLayerBasePng(index: Int, data: ByteArray, cb: () -> Unit) {
		renderer.SetLayerBasePNG(index + 1, data, object : LayerBasePNGSetListener {
			override fun onLayerBasePNGSet(i: Int) { post { cb() } }
		})
		requestRedraw()
	}

	/**
	 * Unlike setColor, the paper color goes over as a single RGBA array including alpha.
	 */
	fun setPaper(paper: String, color: Int, texturePath: String?, weavePath: String?, cb: () -> Unit) {
		val bg = floatArrayOf(
			Color.red(color) / 255f, Color.green(color) / 255f,
			Color.blue(color) / 255f, Color.alpha(color) / 255f
		)
		renderer.SetPaper(paper, bg, texturePath, weavePath, object : PaperSetListener {
			override fun onPaperSet() { post(cb) }
		}, true)
		requestRedraw()
	}

	/**
	 * Pending renderer events are flushed before the renderer is released.
	 */
	fun release() {
		renderer.FlushAllEvents()
		renderer.release()
	}

	override fun surfaceInitialized() {
		renderer.post { listener.onStart() }
		Log.w(TAG, "surfaceInitialized")
	}

	/**
	 * Each attach reloads the default pencil preset and caches its values without a callback,
	 * while presetName keeps its previous value. It also sets the light gray background and
	 * registers this view for filling and tessellation callbacks.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		renderer.FlushAllEvents()
		Log.w(TAG, "onAttachedToWindow")
		renderer.LoadPreset("xmls/pencil.02.xml", object : PresetLoadedListener {
			override fun onPresetLoaded(loaded: Boolean, a: Float, op: Float, bw: Float, mode: Int, locked: Boolean) {
				if (loaded) {
					alpha = a; opacity = op; brushWidth = bw; blendMode = mode; alphaLocked = locked
				}
			}
		})
		renderer.SetBackgroundColor(
			239 / 255f, 239 / 255f, 239 / 255f
		)
		renderer.SetFillingHandler(this)
	}

	/**
	 * Pending events are flushed and the listener is stopped before the view detaches.
	 */
	override fun onDetachedFromWindow() {
		renderer.FlushAllEvents()
		listener.onStop()
		super.onDetachedFromWindow()
		Log.w(TAG, "onDetachedFromWindow")
	}

	/**
	 * Choreographer.getInstance is per thread, so registration is posted to the UI thread.
	 */
	private fun startFrameLoop() {
		frameLoopActive = true
		post { Choreographer.getInstance().postFrameCallback(frameCallback) }
	}

	/**
	 * Removes any pending tick and redraws once more after the stroke ends.
	 */
	private fun stopFrameLoop() {
		frameLoopActive = false
		post {
			Choreographer.getInstance().removeFrameCallback(frameCallback)
			requestRedraw()
		}
	}

	/**
	 * Returns false when the gesture was rejected, letting the caller handle it as a pan.
	 * touchX/touchY are still updated in that case.
	 */
	fun onTouch(
		phase: TouchPhase, x1: Float, y1: Float, x2: Float?, y2: Float?,
		time: Long, pressure: Float, isStylus: Boolean
	): Boolean {
		if (phase == TouchPhase.START) {
			panRejected = false
			stickerDragging = y2 != null && x2 != null && renderer.StickerExists() &&
					!renderer.IsTouchInsideSticker(x1, y1) && renderer.IsTouchInsideSticker(x2, y2)
		}
		// When the second finger holds the sticker, the two touch points swap roles
		val pAX = if (stickerDragging && x2 != null) x2 else x1
		val pAY = if (stickerDragging && y2 != null) y2 else y1
		// pB is the other finger. It is null for a single touch unless the roles were swapped.
		val pBX = if (!stickerDragging) x2 else x1
		val pBY = if (!stickerDragging) y2 else y1
		// A two-finger START whose primary point is outside the sticker is rejected, so two-finger
		// gestures are drawn only when they start on a sticker.
		if (phase == TouchPhase.START && pBY != null && !renderer.IsTouchInsideSticker(pAX, pAY)) {
			panRejected = true
		}
		touchX = pAX; touchY = pAY
		if (panRejected) return false
		when (phase) {
			TouchPhase.START -> {
				// Touching outside an existing cutter sticker commits it before the new stroke.
				if (presetName == "cutter" && renderer.StickerExists() && !renderer.IsTouchInsideSticker(pAX, pAY)) {
					renderer.ApplySticker()
					requestRedraw()
				}
				// The begin is immediately followed by a move at the same point and time.
				if (isStylus) {
					renderer.OnStylusTouchBegan(pAX, pAY, time, pressure, false, 0f, 0f, 0f)
					renderer.OnStylusTouchMoved(pAX, pAY, time, pressure, 0f, 0f, 0f)
				} else {
					renderer.OnTouchBegan(pAX, pAY, time)
					renderer.OnTouchMoved(pAX, pAY, time)
					if (pBY != null && pBX != null) {
						renderer.OnOtherTouchBegan(pBX, pBY, time)
						renderer.OnOtherTouchMoved(pBX, pBY, time)
					}
				}
				// Seeds the frame timer so the first tick measures from touch start.
				lastFrameTime = System.nanoTime() / 1_000_000_000f
				startX = touchX; startY = touchY
				startFrameLoop()
			}
			TouchPhase.UPDATE -> {
				if (isStylus) renderer.OnStylusTouchMoved(pAX, pAY, time, pressure, 0f, 0f, 0f)
				else {
					renderer.OnTouchMoved(pAX, pAY, time)
					if (pBX != null) renderer.OnOtherTouchMoved(pBX, pBY!!, time)
				}
			}
			TouchPhase.END -> {
				if (isStylus) renderer.OnStylusTouchEnded(pAX, pAY, time, pressure, 0f, 0f, 0f)
				else {
					renderer.OnTouchEnded(pAX, pAY, time)
					if (pBX != null) renderer.OnOtherTouchEnded(pBX, pBY!!, time)
				}
				stopFrameLoop()
			}
		}
		return true
	}

	/**
	 * Only logs. No filling is done here.
	 */
	override fun onFillingNeeded(points: FloatArray) {
		Log.d(TAG, "onFillingNeeded")
	}

	/**
	 * For fill, the outline goes back as a single path with offsets (0, half), half being the
	 * point count (20 floats give 10), drawn with the pattern settings. For the cutter, no path is
	 * returned; the outline is instead erased from the current layer, and the cut-out becomes the
	 * sticker sent to the clipboard.
	 */
	override fun onTesselationNeeded(points: FloatArray) {
		Log.d(TAG, "onTesselationNeeded")
		val isCutter = presetName == "cutter"
		// The renderer receives its own copy of the outline.
		val pts = points.clone()
		val half = (points.size / 2).toLong()
		renderer.TesselationHandlerReturn(
			true, false, if (isCutter) 0 else 1,
			if (isCutter) null else pts,
			if (isCutter) null else longArrayOf(0, half),
			null, getPatternAlpha(), getPatternRotation(), 1f,
			arrayOf(getPatternPath(), null),
			floatArrayOf(1f, 1f, 1f), intArrayOf(0, 0, 0)
		)
		if (isCutter) {
			renderer.EraseLayerWithPaths(renderer.GetLayerIndex(), 1, pts, longArrayOf(0, half))
			refreshStickerState()
		}
		requestRedraw()
	}

	// Copies the current sticker as a PNG to the clipboard through the file provider
	private fun refreshStickerState() {
		renderer.post {
			// Undo and redo availability is refreshed before the sticker PNG is requested.
			listener.notifyStackUpdate(renderer.CanUndo(), renderer.CanRedo())
			renderer.GetStickerPNG(object : StickerPNGReadyListener {
				override fun onStickerPNGReady(data: ByteArray?) {
					if (data != null) {
						CoroutineScope(Dispatchers.Main).launch {
							try {
								val ctx = context
								val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
								val file = File(File(ctx.cacheDir, "images"), "copy.png")
								withContext(Dispatchers.IO) {
									var bytes = data
									// When the activity reports ROTATION_90, the PNG is rotated by
									// −90° and re-encoded. If decoding fails, the original bytes
									// are kept.
									if (MainActivity.getOrientation() == Surface.ROTATION_90) {
										val matrix = Matrix().apply { postRotate(-90f) }
										val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
										if (bmp != null) {
											val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
											bmp.recycle()
											val baos = ByteArrayOutputStream()
											rotated.compress(Bitmap.CompressFormat.PNG, 100, baos)
											bytes = baos.toByteArray()
											rotated.recycle()
										}
									}
									// The same cache file, images/copy.png, is overwritten on each
									// cut.
									file.delete()
									file.parentFile?.mkdirs()
									file.createNewFile()
									file.writeBytes(bytes)
								}
								// The authority must match the FileProvider declared for this
								// package, or getUriForFile throws.
								val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
								clipboard.setPrimaryClip(ClipData("copy.png", arrayOf("image/png"), ClipData.Item(uri)))
								listener.notifyEvent("cut")
							} catch (e: Throwable) {
								Log.e(TAG, "can't clip image", e)
								FirebaseCrashlytics.getInstance().recordException(e)
							}
						}
					}
				}
			})
			requestRedraw()
		}
	}

	/**
	 * Null data is passed straight to cb on the calling thread. Otherwise encoding runs on Default
	 * and cb runs on Main. data must hold at least width × height × 4 bytes, or
	 * copyPixelsFromBuffer throws. The bitmap is recycled only after cb returns.
	 */
	private fun encodePixelsToPng(width: Int, height: Int, data: ByteArray?, cb: (ByteArray?) -> Unit) {
		if (data == null) cb(data)
		else CoroutineScope(Dispatchers.Default).launch {
			val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
			bmp.copyPixelsFromBuffer(ByteBuffer.wrap(data))
			val baos = ByteArrayOutputStream()
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
			withContext(Dispatchers.Main) { cb(baos.toByteArray()) }
			bmp.recycle()
		}
	}

	private fun requestRedraw() {
		// Both calls run on the UI thread through post.
		post { invalidate(); requestRender() }
	}

	/**
	 * Renderer count minus the paper layer.
	 */
	private val layerCount: Int
		get() = renderer.NumberOfLayers() - 1

	private companion object {
		const val TAG = "DrawerView"
	}
}
