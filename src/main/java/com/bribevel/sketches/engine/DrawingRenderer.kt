/*
 * Drives a native drawing engine from a GLSurfaceView. The surface callbacks forward creation,
 * resizing and per-frame drawing into JNI functions, and the external functions form the engine
 * API that callers use. Native results come back through the nested listener interfaces passed
 * into those functions. initialize must run before the surface is created so the asset manager and
 * display metrics can be reached, and release drops those references afterwards. Work queued with
 * post waits for the next drawn frame and then runs on the main thread, in the order it was
 * queued.
 */
package com.bribevel.sketches.engine

import android.content.Context
import android.content.res.AssetManager
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class DrawingRenderer : GLSurfaceView.Renderer {
    companion object {
        private val TAG = "DrawingRenderer"

        /**
         * Runs when the class is first loaded, so the engine library is linked before any external
         * function on an instance can be called.
         */
        init {
            System.loadLibrary("engine")
        }
    }

    /**
     * Bound to the main looper, so callbacks drained on the GL thread run on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var context: Context? = null
    /**
     * A concurrent queue, because post may be called from any thread while onDrawFrame polls the
     * queue on the GL thread.
     */
    private var callbacks: Queue<() -> Unit> = ConcurrentLinkedQueue()
    /**
     * Set by initialize and cleared by release; it is notified after each surface resize.
     */
    private var listener: RendererListener? = null

    /**
     * Must be called before the surface is created: while context is null, onSurfaceCreated skips
     * native setup and onSurfaceChanged throws.
     */
    fun initialize(context: Context, listener: RendererListener) {
        this.context = context
        this.listener = listener
    }

    /**
     * Draws first, then hands every queued callback to the main handler; callbacks posted after
     * the queue empties wait for the next frame.
     */
    override fun onDrawFrame(gl: GL10) {
        OnDrawFrame()
        var callback = callbacks.poll()
        while (callback != null) {
            handler.post(callback)
            callback = callbacks.poll()
        }
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        val dm = DisplayMetrics()
        // Needs the context from initialize; with none, the null result cannot be cast to
        // WindowManager, and the cast throws.
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(dm)
        // Converts dpi into a scale relative to 160 dpi: an xdpi of 480 passes 3.0, and 240 passes
        // 1.5.
        OnSurfaceChanged(width, height, dm.xdpi / 160.0f, dm.ydpi / 160.0f)
        // The drawing frame covers the full surface, with its origin at 0,0.
        SetDrawingFrame(0, 0, width, height)
        // Fires on every size change, not only the first, so the listener may be told more than
        // once.
        listener?.surfaceInitialized()
    }

    /**
     * GLSurfaceView calls this on its GL thread each time an EGL context is created, including
     * after one is lost, so native setup may run more than once.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        Log.d(TAG, "onSurfaceCreated")
        // Without a context the native surface setup is skipped, and the engine never receives the
        // asset manager.
        if (context != null) {
            val assetManager: AssetManager = context!!.assets
            OnSurfaceCreated(assetManager)
        }
    }

    // Native Boundary
    external fun OnSurfaceCreated(assetManager: AssetManager)
    /**
     * External functions are bound through JNI to the library loaded in the companion; a symbol
     * the library lacks raises UnsatisfiedLinkError on its first call, not at load time.
     */
    external fun OnSurfaceChanged(width: Int, height: Int, xdpi: Float, ydpi: Float)
    external fun OnDrawFrame()
    external fun IsAnimating(): Boolean
    external fun StopCurrentAnimation()
    external fun SetScreenSize(width: Int, height: Int, xdpi: Float, ydpi: Float)
    external fun SetDrawingFrame(x: Int, y: Int, width: Int, height: Int)
    external fun SetDefaultTimeConstant(value: Float)
    /**
     * Completion is reported through PaperSetListener.onPaperSet rather than through a return
     * value.
     */
    external fun SetPaper(paperName: String, color: FloatArray, texturePath:String?, weavePath:String?, listener: PaperSetListener, autoBleedingEffect: Boolean)
    external fun SetBackgroundTexture(png: ByteArray, angle: Int, density: Int)
    external fun SetCheckerTexture(png: ByteArray, angle: Int, density: Int)
    external fun SetBackgroundTextureFrame(x: Int, y: Int, width: Int, height: Int)
    external fun SetBackgroundTextureHidden(isHidden: Boolean)
    external fun SetBackgroundColor(r: Float, g: Float, b: Float)
    external fun SetBrushColor(r: Float, g: Float, b: Float)
    external fun SetBrushHandler(brushListener: BrushListener)
    external fun SetFillingHandler(listener: FillingListener)
    external fun TesselationHandlerReturn(
        flip: Boolean,
        closePath: Boolean,
        pathCount: Int,
        inPoints: FloatArray?,
        pathRanges: LongArray?,
        brush: String?,
        alpha: Float,
        rotation: Float,
        brushSpeedSpread: Float,
        patternPaths: Array<String?>,
        builtinRotationFactors: FloatArray,
        punctuateData: IntArray
    )
    external fun FillingHandlerReturn(
        pixels: ByteArray,
        dark: Boolean,
        fatBits: Boolean,
        maskData: ByteArray,
        canvasHost: String,
        canvasWId: Float,
        pressureSpread: Float,
        speedSpread: Float,
        builtinRotation: Array<String>,
        builtinRotationFactors: FloatArray,
        punctuateData: IntArray
    )
    external fun BrushHandlerReturn(pixels: ByteArray)
    external fun SetBrushWidth(width: Float, pressure: Boolean)
    external fun SetMinBrushWidth(index: Int, ratio: Float, pressure: Boolean)
    external fun SetBrushAlpha(alpha: Float)
    external fun SetBrushAngle(angle: Float)
    external fun SetBrushSpeed(speed: Float)
    external fun GetBrushWidth(): Float
    external fun GetBrushAngle(): Float
    external fun SetMinBrushAlpha(index: Int, alpha: Float)
    external fun SetTesselatorClosePathSmoothingEnable(closePathSmoothingEnable: Boolean)
    /**
     * Like the other externals below that take a listener, this returns nothing and delivers its
     * outcome through the listener's method.
     */
    external fun SetRenderLayerWithRawData(layerPixels: ByteArray, singleLayer: Boolean, listener: RenderLayerListener)
    external fun ApplyRenderLayer()
    external fun GetPreviewRawData(
        listener: PreviewRawDataReadyListener,
        width: Int,
        height: Int,
        bitsPerPixel: Boolean,
        paperTransform: Boolean
    )
    external fun GetPreviewPNG(
        listener: PreviewPNGReadyListener,
        width: Int,
        height: Int,
        bitsPerPixel: Boolean,
        paperTransform: Boolean
    )
    external fun GetLayerCurrentPNG(
        what: Int,
        listener: LayerPNGReadyListener,
        width: Int,
        height: Int,
        bitsPerPixel: Boolean
    )
    external fun GetLayerCurrentRawData(
        what: Int,
        listener: LayerRawDataReadyListener,
        width: Int,
        height: Int,
        bitsPerPixel: Boolean
    )
    external fun SetLayerBasePNG(
        what: Int,
        data: ByteArray,
        listener: LayerBasePNGSetListener
    )
    external fun SetLayerBaseRawData(
        what: Int,
        data: ByteArray,
        listener: LayerBaseRawDataSetListener
    )
    external fun IsFilterEnabled(): Boolean
    external fun SetFilterEnabled(enabled: Boolean)
    external fun SetHidden(what: Int, hidden: Boolean)
    external fun IsHidden(what: Int): Boolean
    external fun SetAlphaLocked(what: Int, isAlphaLocked: Boolean)
    external fun IsAlphaLocked(what: Int): Boolean
    external fun IsTouchInsideSticker(x: Float, y: Float): Boolean
    external fun GetUniqueIdentifier(what: Int): String
    external fun AddLayer(width: Int, height: Int, useExisting: Boolean)
    external fun DeleteLayer(what: Int)
    external fun SetCompositingMode(what: Int, composite: Int)
    external fun GetCompositingMode(what: Int): Int
    external fun Duplicate(what: Int)
    external fun Move(what: Int, index: Int)
    external fun Merge(what: Int, index: Int)
    external fun SetOpacity(what: Int, opacity: Float, useStickies: Boolean)
    external fun GetOpacity(what: Int): Float
    external fun NumberOfLayers(): Int
    external fun SetReplayOrientation(orientation: Int)
    external fun SetReplayDocumentSize(width: Int, height: Int)
    external fun SetReplayDocumentOffset(x: Int, y: Int)
    external fun SetMaskFileName(fileName: String)
    external fun SetMaskPixels(mask: ByteArray)
    external fun RecordHandlerReturn(data: ByteArray)
    external fun Replay(data: ByteArray, listener: ReplayListener): Int
    external fun ReplayShouldRefresh(): Boolean
    external fun StartRecord(listener: RecordListener)
    external fun StopRecord()
    external fun EraseLayerWithPaths(
        what: Int,
        pathCount: Int,
        inPoints: FloatArray,
        pathRanges: LongArray
    )
    external fun EraseLayerWithMask(what: Int, inMaskB: ByteArray)
    external fun EraseLayer(what: Int, selectionEdges: Boolean)
    external fun DryMainLayer(): Boolean
    external fun SetBrushCompositingMode(composite: Int)
    external fun FillLayerWithColorAtPosition(
        what: Int,
        x: Float,
        y: Float,
        alpha: Float,
        rotation: Float,
        blue: Float,
        patternPaths: Array<String?>,
        builtinRotationFactors: FloatArray,
        punctuateSpreads: IntArray
    )
    external fun SetStrokeOpacity(value: Float)
    external fun OnOtherTouchBegan(x: Float, y: Float, time: Long)
    external fun OnOtherTouchMoved(x: Float, y: Float, time: Long)
    external fun OnOtherTouchEnded(x: Float, y: Float, time: Long)
    external fun DrawSticker()
    external fun ApplySticker()
    external fun CreateSticker(sticker: ByteArray)
    external fun CreateStickerFromLayer(from: Int)
    external fun SetStickerRenderDeltaTime(dt: Float)
    external fun StickerExists(): Boolean
    external fun RemoveSticker()
    external fun ApplyStickerOnNewLayer(flipMatrix: Boolean)
    external fun GetStickerPNG(listener: StickerPNGReadyListener)
    external fun InitUndoManager()
    external fun StopRecordCurrentAnimation()
    external fun RecordNewAnimation(cx: Float, cy: Float)
    external fun SetLayerIndex(layerIndex: Int)
    external fun GetLayerIndex(): Int
    external fun BlendLayerWithRawData(
        intoLayer: Int,
        pixels: ByteArray,
        x: Int,
        y: Int,
        flipMatrix: Boolean
    )
    external fun BlendLayerWithRawDataWH(
        intoLayer: Int,
        pixels: ByteArray,
        x: Int,
        y: Int,
        flipMatrix: Boolean,
        width: Int,
        height: Int
    )
    external fun Undo()
    external fun CanUndo(): Boolean
    external fun Redo()
    external fun CanRedo(): Boolean
    /**
     * The UndoStackListener receives each event name as bytes; UndoStackForwarder decodes them by
     * dropping the final byte.
     */
    external fun SetUndoStackHandler(undoStackListener: UndoStackListener)
    external fun FlushAllEvents(): Boolean
    external fun Flip(what: Int, horizontal: Boolean)
    external fun LoadPreset(name: String, presetListener: PresetLoadedListener)
    external fun IsMainLayerWet(): Boolean
    external fun GetColorAtPoint(x: Float, y: Float, callback: ColorListener)
    external fun OpenUndoGroup()
    external fun CloseUndoGroup()
    external fun Tap(x: Float, y: Float)
    external fun SetDarkenEdgesOpacity(layerIndex: Int, value: Float)
    external fun OnStylusTouchBegan(
        x: Float,
        y: Float,
        time: Long,
        pressure: Float,
        windowIsSmall: Boolean,
        altitude: Float,
        azimuth: Float,
        orientation: Float
    )
    external fun OnStylusTouchMoved(
        x: Float,
        y: Float,
        time: Long,
        pressure: Float,
        altitude: Float,
        azimuth: Float,
        orientation: Float
    )
    external fun OnStylusTouchEnded(
        x: Float,
        y: Float,
        time: Long,
        pressure: Float,
        altitude: Float,
        azimuth: Float,
        orientation: Float
    )
    external fun OnTouchBegan(x: Float, y: Float, time: Long)
    external fun OnTouchMoved(x: Float, y: Float, time: Long)
    external fun OnTouchEnded(x: Float, y: Float, time: Long)

    /**
     * value holds the int form that the Int-typed compositing functions take; for example,
     * Multiply.value is 1.
     */
    enum class CompositingMode(val value: Int) {
        Normal(0),
        Multiply(1),
        Screen(2),
        Lighten(3),
        Darken(4),
        Auto(5)
    }

    /**
     * Only queues the work and does not request a render, so it runs after the next onDrawFrame.
     */
    fun post(callback: () -> Unit) {
        callbacks.add(callback)
    }

    /**
     * Drops context and listener but leaves queued callbacks in place; a later surface creation
     * then skips native setup.
     */
    fun release() {
        context = null
        listener = null
    }

    /**
     * Passed to SetBrushHandler and receives point data as a float array.
     */
    interface BrushListener {
        fun onRenderAtPoint(data: FloatArray)
    }

    /**
     * Passed to SetFillingHandler; onTesselationNeeded declares CloneNotSupportedException, which
     * Kotlin callers are not forced to catch.
     */
    interface FillingListener {
        fun onFillingNeeded(data: FloatArray)
        @Throws(CloneNotSupportedException::class)
        fun onTesselationNeeded(data: FloatArray)
    }

    interface UndoStackListener {
        fun onUndoStackUnstackEvent(eventName: ByteArray)
        fun onUndoStackStackEvent(eventName: ByteArray)
        fun onUndoStackRedoEvent(eventName: ByteArray)
        fun onUndoStackUndoEvent(eventName: ByteArray)
    }

    interface StickerPNGReadyListener {
        fun onStickerPNGReady(pixels: ByteArray?)
    }

    /**
     * ReplayListener and RecordListener are the callback halves of Replay and StartRecord.
     */
    interface ReplayListener {
        fun onReplayNeeded(data: ByteArray)
    }

    interface RecordListener {
        fun onRecordNeeded()
        fun onAppendData(encBuf: ByteArray)
    }

    interface PresetLoadedListener {
        fun onPresetLoaded(loaded: Boolean, alpha: Float, opacity: Float, brushWidth: Float, blendMode: Int, alphaLocked: Boolean)
    }

    /**
     * Notified from onSurfaceChanged after the native surface size and the drawing frame are set.
     */
    interface RendererListener {
        fun surfaceInitialized()
    }

    /**
     * Result channel for GetColorAtPoint.
     */
    interface ColorListener {
        fun onColorReady(data: FloatArray)
    }

    interface RenderLayerListener {
        fun onRender(canvasId: Int, canvasWidthPixels: Int, canvasHeightPixels: Int)
    }

    /**
     * The byte arrays here, and in the preview raw-data and sticker listeners, are nullable, so
     * handlers must accept a null payload.
     */
    interface LayerRawDataReadyListener {
        fun onLayerRawDataReady(cId: Int, data: ByteArray?)
    }

    interface PaperSetListener {
        fun onPaperSet()
    }

    interface PreviewRawDataReadyListener {
        fun onPreviewRawDataReady(data: ByteArray?)
    }

    /**
     * Unlike the raw-data listeners, PNG results here and in LayerPNGReadyListener are declared
     * non-null.
     */
    interface PreviewPNGReadyListener {
        fun onPreviewPNGReady(png: ByteArray)
    }

    interface LayerPNGReadyListener {
        fun onLayerPNGReady(what: Int, pixels: ByteArray)
    }

    interface LayerBasePNGSetListener {
        fun onLayerBasePNGSet(what: Int)
    }

    interface LayerBaseRawDataSetListener {
        fun onLayerBaseRawDataSet(what: Int)
    }
}
