/*
 * Connects a native drawing view to a Flutter app. Each instance opens its own method channel,
 * sends each incoming call to a DrawerView and sends the view's events back to Dart over the same
 * channel. Positions and sizes from Flutter are in logical pixels and are multiplied by the
 * display density before the view sees them. Many calls answer Flutter inside a callback passed to
 * the view, so the Dart future resolves only when the view invokes that callback. No call is
 * served while the view is not attached to a window, and dispose releases the view before
 * unregistering the handler.
 */
package com.bribevel.sketches

import android.content.ClipboardManager
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView

/**
 * Serves as the embedded platform view, the handler for its own channel and the listener that
 * DrawerView reports to, because `this` is passed to the DrawerView constructor.
 */
class FlutterDrawingView(
    context: Context,
    messenger: BinaryMessenger,
    id: Int
) : PlatformView, MethodCallHandler, DrawingEventListener {

    /**
     * The channel name ends with the platform view id, so several embedded views never share a
     * channel; the Dart side must build the same name with the same id.
     */
    private val channel: MethodChannel = MethodChannel(messenger, "com.bribevel.sketches/drawingview_$id")
    /**
     * Although declared lazy, the view is created during init when the density is read, and it
     * reports back through the notify methods below.
     */
    private val drawingView: DrawerView by lazy { DrawerView(context, this) }
    /**
     * Converts Flutter logical pixels to physical pixels; with density 2.75, an x of 100 becomes
     * 275.
     */
    private val density: Float

    init {
        Log.w(TAG, "FlutterDrawingView init")
        channel.setMethodCallHandler(this)
        // Reading the density through the view creates the drawing view right away
        density = drawingView.context.resources.displayMetrics.density
    }

    /**
     * Yields null when there is no clip, when the clip has no items, or when the first item has no
     * URI, as with a plain-text copy.
     */
    private fun readClipboardUri(): Uri? {
        val cb = drawingView.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        return cb.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
    }

    override fun getView(): View {
        Log.v(TAG, "view retrieve")
        return drawingView
    }

    /**
     * The handler is cleared after release, so later calls on this channel no longer reach the
     * released view.
     */
    override fun dispose() {
        Log.w(TAG, "view disposed")
        drawingView.release()
        channel.setMethodCallHandler(null)
    }

    override fun onFlutterViewAttached(flutterView: View) {
        Log.w(TAG, "onFlutterViewAttached")
    }

    override fun onFlutterViewDetached() {
        Log.w(TAG, "onFlutterViewDetached")
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // This guard also covers the clipboard and media-scan calls, which do not touch the
        // canvas; Dart receives an error with code "500".
        if (!drawingView.isAttachedToWindow) {
            result.error("500", "View not attached to window", null)
            return
        }
        when (call.method) {
            // brush and canvas
            "setColor" -> {
                // Required arguments are read as Number and unwrapped with `!!`, so a Dart int
                // arriving as Integer or Long converts either way, but a missing key throws
                // instead of answering the result.
                drawingView.setColor(call.argument<Number>("color")!!.toInt())
                result.success(null)
            }

            "setBrushSize" -> {
                val size = call.argument<Number>("size")!!.toFloat()
                val apply = call.argument<Boolean>("apply")!!
                // The width that the view reports back is returned to Dart, so the caller learns
                // the value the view actually produced for the requested size.
                val width = drawingView.applyBrushWidth(size, apply)
                result.success(width)
            }

            "setBrushOpacity" -> {
                drawingView.setBrushOpacity(call.argument<Number>("opacity")!!.toFloat())
                result.success(null)
            }

            "loadPreset" -> {
                // The result is answered only when the preset callback runs, as a map with six
                // keys.
                drawingView.loadPreset(call.argument<String>("preset")!!) { alpha, opacity, width, size, blendingMode, isDried ->
                    result.success(
                        mapOf(
                            "alpha" to alpha,
                            "opacity" to opacity,
                            "width" to width,
                            "size" to size,
                            "blendMode" to blendingMode,
                            "dried" to isDried
                        )
                    )
                }
            }

            "setBrushComposing" -> {
                drawingView.setBrushComposing(call.argument<Number>("mode")!!.toInt())
                result.success(null)
            }

            "onPan" -> {
                // valueOf throws IllegalArgumentException unless the "type" string exactly matches
                // a TouchPhase constant name.
                val phase = DrawerView.TouchPhase.valueOf(call.argument<String>("type")!!)
                val x = call.argument<Number>("x1")!!.toDouble() * density
                val y = call.argument<Number>("y1")!!.toDouble() * density
                // The second touch point is optional; a missing x2 or y2 leaves it null.
                val x2 =
                    call.argument<Double>("x2")?.let { (it * density).toFloat() }
                val y2 =
                    call.argument<Double>("y2")?.let { (it * density).toFloat() }
                // Pressure, stylus flag and timestamp are passed through unscaled; only the touch
                // positions are multiplied by density.
                val pressure = call.argument<Number>("pressure")!!.toFloat()
                val isStylus = call.argument<Boolean>("isStylus")!!
                val time = call.argument<Number>("time")!!.toLong()

                // The Boolean that the view returns for the touch becomes the call's result.
                val preventFlutterScroll = drawingView.onTouch(
                    phase,
                    x.toFloat(),
                    y.toFloat(),
                    x2,
                    y2,
                    time,
                    pressure,
                    isStylus
                )
                result.success(preventFlutterScroll)
            }

            "getColor" -> {
                // The sample point is scaled the same way as touches, so Dart can send the logical
                // position it received.
                val x = call.argument<Number>("x")!!.toDouble() * density
                val y = call.argument<Number>("y")!!.toDouble() * density
                drawingView.getColorAtPoint(x.toFloat(), y.toFloat()) {
                    result.success(it)
                }
            }

            "setPaper" -> {
                // Paper name and color are required; grain and grainColor may be null when Dart
                // omits them.
                drawingView.setPaper(
                    call.argument<String>("paper")!!,
                    call.argument<Number>("color")!!.toInt(),
                    call.argument<String>("grain"),
                    call.argument<String>("grainColor")
                ) {
                    result.success(null)
                }
            }

            // layer manipulations
            "configureLayer" -> {
                // Only the index is required; each other property is nullable, so Dart can send
                // just the properties it wants to change. compositingMode and opacity are read as
                // Int rather than Number.
                drawingView.updateLayerProperties(
                    call.argument<Number>("index")!!.toInt(),
                    call.argument<Int>("compositingMode"),
                    call.argument<Boolean>("hidden"),
                    call.argument<Int>("opacity"),
                    call.argument<Boolean>("selected"),
                    call.argument<Boolean>("alphaLock")
                ) {
                    result.success(null)
                }
            }

            "saveLayer" -> {
                // toInt truncates the scaled size; for example, a width of 411.4 at density 2.625
                // gives 1079.925, which becomes 1079.
                val width = (call.argument<Number>("width")!!.toDouble() * density).toInt()
                val height = (call.argument<Number>("height")!!.toDouble() * density).toInt()
                val index = call.argument<Number>("index")!!.toInt()
                drawingView.getLayerCurrentRawData(index, width, height) {
                    result.success(it)
                }
            }

            "savePreview" -> {
                val width = (call.argument<Number>("width")!!.toDouble() * density).toInt()
                val height = (call.argument<Number>("height")!!.toDouble() * density).toInt()
                val paper = call.argument<Boolean>("paper")!!
                val png = call.argument<Boolean>("png")!!
                drawingView.getPreviewRawData(width, height, paper, png) {
                    result.success(it)
                }
            }

            "createLayer" -> {
                val index = call.argument<Number>("index")!!.toInt()
                // The "stack" argument supplies the flag passed as the last argument to
                // createLayer.
                val behind = call.argument<Boolean>("stack")!!
                val width = (call.argument<Number>("width")!!.toDouble() * density).toInt()
                val height = (call.argument<Number>("height")!!.toDouble() * density).toInt()
                drawingView.createLayer (
                    index, width, height, behind
                ) {
                    result.success(null)
                }
            }

            "loadLayer" -> {
                val index = call.argument<Number>("index")!!.toInt()
                // The PNG bytes arrive as a ByteArray; data!! throws if Dart sent none.
                val data = call.argument<ByteArray>("data")
                drawingView.setLayerBasePng (
                    index,
                    data!!
                ) {
                    result.success(null)
                }
            }

            "blendLayerWithRawData" -> {
                val index = call.argument<Number>("index")!!.toInt()
                val data = call.argument<ByteArray>("data")
                drawingView.blendLayerRawData (
                    index,
                    data!!
                ) {
                    result.success(null)
                }
            }

            "moveLayer" -> {
                // The layer at "index" is moved to "newIndex"; both are layer indexes, not scaled
                // values.
                val current = call.argument<Number>("index")!!.toInt()
                val target = call.argument<Number>("newIndex")!!.toInt()
                drawingView.moveLayer(current, target) {
                    result.success(null)
                }
            }

            "copyLayer" -> {
                val index = call.argument<Number>("index")!!.toInt()
                drawingView.duplicateLayer (
                    index
                ) {
                    result.success(null)
                }
            }

            "mergeLayers" -> {
                // index1 is the layer merged onto index2.
                val from = call.argument<Number>("index1")!!.toInt()
                val to = call.argument<Number>("index2")!!.toInt()
                drawingView.mergeLayer(from, to) {
                    result.success(null)
                }
            }

            "flipLayer" -> {
                val index = call.argument<Number>("index")!!.toInt()
                val horizontal = call.argument<Boolean>("horizontally")!!
                drawingView.flipLayer(index, horizontal) {
                    result.success(null)
                }
            }

            "deleteLayer" -> {
                val index = call.argument<Number>("index")!!.toInt()
                drawingView.deleteLayer(index) {
                    result.success(null)
                }
            }

            "eraseLayer" -> {
                val index = call.argument<Number>("index")!!.toInt()
                // The "stack" key is reused here as the mask flag for eraseLayer.
                val mask = call.argument<Boolean>("stack")!!
                drawingView.eraseLayer(index, mask) {
                    result.success(null)
                }
            }

            "imageSaved" -> {
                // Asks the media scanner to index the file at the given path; the completion
                // callback ignores its result, and Flutter is answered at once without waiting for
                // the scan.
                MediaScannerConnection.scanFile(
                    drawingView.context,
                    arrayOf(call.argument<String>("path")!!),
                    null
                ) { _, _ -> }
                result.success(null)
            }

            "getLayers" -> {
                // Unlike most layer operations, the layer list is returned directly from the view
                // rather than through a callback.
                result.success(drawingView.getLayers())
            }

            // layer stacks
            "startUndoGroup" -> {
                // Opening and closing an undo group each answer Dart only when the view calls
                // back.
                drawingView.openUndoGroup {
                    result.success(null)
                }
            }

            "finishUndoGroup" -> {
                drawingView.closeUndoGroup {
                    result.success(null)
                }
            }

            "clearHistory" -> {
                // Resets the undo manager and answers immediately, with no callback from the view.
                drawingView.initUndoManager()
                result.success(null)
            }

            "dry" -> {
                drawingView.dryMainLayer {
                    result.success(null)
                }
            }

            "undo" -> {
                drawingView.undo {
                    result.success(null)
                }
            }

            "redo" -> {
                drawingView.redo {
                    result.success(null)
                }
            }

            "onTap" -> {
                drawingView.tap(
                    (call.argument<Number>("x")!!.toDouble() * density).toFloat(),
                    (call.argument<Number>("y")!!.toDouble() * density).toFloat()
                )
                result.success(null)
            }

            "hasClipboard" -> {
                // Answers true only when the first clipboard item carries a URI, matching what
                // getClipboardData can read.
                result.success(readClipboardUri() != null)
            }

            "getClipboardData" -> {
                // Reads the whole stream into memory; the result is null if the resolver returned
                // no stream. The `true` keeps the let block non-null so the fallback below is
                // skipped. On an exception, the block yields null and the elvis branch answers
                // success(null), as it does when there is no URI.
                readClipboardUri()?.let { uri ->
                    try {
                        drawingView.context.contentResolver.openInputStream(uri).use { stream ->
                            result.success(stream?.readBytes())
                        }
                        true
                    } catch (e: Exception) {
                        Log.w(
                            "DrawingViewPlugin",
                            "can't read bytes",
                            e
                        )
                        e.printStackTrace()
                        null
                    }
                } ?: result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Called by DrawerView through the listener interface; invokeMethod is given no reply
     * callback, so any Dart reply is dropped.
     */
    override fun notifyEvent(event: String) {
        channel.invokeMethod("onEvent", event)
    }

    override fun notifyDry(dry: Boolean) {
        channel.invokeMethod("onDry", dry)
    }

    override fun notifyStackUpdate(canUndo: Boolean, canRedo: Boolean) {
        // Dart receives a map with the keys "canUndo" and "canRedo".
        channel.invokeMethod("onStackUpdate", mapOf("canUndo" to canUndo, "canRedo" to canRedo))
    }

    /**
     * The layer descriptions are passed as a list of maps without changes.
     */
    override fun notifyLayerUpdate(list: List<Map<String, Any>>) {
        channel.invokeMethod("onLayerUpdate", list)
    }

    /**
     * onStart and onStop forward to Dart with null arguments.
     */
    override fun onStart() {
        channel.invokeMethod("onStart", null)
    }

    override fun onStop() {
        channel.invokeMethod("onStop", null)
    }

    companion object {
        private const val TAG = "FlutterDrawingView"
    }
}
