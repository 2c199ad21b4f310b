/*
 * Exposes device facts to the Flutter side over a method channel: a fixed flavor name, the bytes
 * behind a content URI, the screen size with cutout insets, and a request to go full screen.
 * Attaching to the engine registers this plugin as the channel's handler, and attaching to an
 * activity supplies the MainActivity that the queries read from. Until an activity is attached,
 * and again after it detaches, every call gets notImplemented, so calls are only answered between
 * onAttachedToActivity and onDetachedFromActivity.
 */
package com.bribevel.sketches

import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * Answers device-info queries on the "com.bribevel.sketches/infos" channel. Calls are only answered
 * while an activity is attached.
 */
class InfoChannelPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Set by onAttachedToActivity and cleared by onDetachedFromActivity; the configuration-change
     * hooks leave it unchanged.
     */
    private var activity: MainActivity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, "com.bribevel.sketches/infos")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // The host activity must be a MainActivity; any other type makes this cast throw
        // ClassCastException.
        this.activity = binding.activity as MainActivity
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivity() {
        this.activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (activity == null) {
            result.notImplemented()
            return
        }
        // Takes a non-null local copy so the branches below all use one activity reference, even
        // if the field is cleared meanwhile.
        val activity = this.activity ?: return
        when (call.method) {
            "getFlavorName" -> result.success("huawei")

            "readBytes" -> {
                // The uri argument must be present, since a missing one makes !! throw before any
                // reply is sent. The whole stream is read into memory and closed by use, and if
                // the resolver returns no stream the reply is null.
                val uriString = call.argument<String>("uri")!!
                val uri = Uri.parse(uriString)
                val inputStream = activity.contentResolver.openInputStream(uri)
                result.success(inputStream?.use { it.readBytes() })
            }

            "screenSize" -> {
                val display = activity.windowManager.defaultDisplay
                val dm = DisplayMetrics()
                display.getRealMetrics(dm)
                val orientation = activity.resources.configuration.orientation
                var width = dm.widthPixels
                var height = dm.heightPixels
                // Cutout safe insets are read only from API 28 (P) on; older devices, and screens
                // without a cutout, report all four insets as 0.
                val safeInsets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val windowInsets = activity.window.decorView.rootWindowInsets
                    val cutout = windowInsets.displayCutout
                    if (cutout != null) {
                        mapOf(
                            Pair("left", cutout.safeInsetLeft),
                            Pair("top", cutout.safeInsetTop),
                            Pair("right", cutout.safeInsetRight),
                            Pair("bottom", cutout.safeInsetBottom)
                        )
                    } else {
                        mapOf(
                            Pair("left", 0),
                            Pair("top", 0),
                            Pair("right", 0),
                            Pair("bottom", 0)
                        )
                    }
                } else {
                    mapOf(
                        Pair("left", 0),
                        Pair("top", 0),
                        Pair("right", 0),
                        Pair("bottom", 0)
                    )
                }
                // In portrait the two sides are swapped so they are reported in landscape order: a
                // 1080x2340 portrait screen gives width 2340 and height 1080.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    val tmp = height
                    height = width
                    width = tmp
                }
                // The reply holds width, height and pixelRatio (the display density, e.g. 2.75),
                // and the four inset keys are merged in next.
                val sizeMap = hashMapOf<String, Any>(
                    Pair("width", width),
                    Pair("height", height),
                    Pair("pixelRatio", dm.density)
                )
                sizeMap.putAll(safeInsets)
                result.success(sizeMap)
            }

            "fullScreen" ->
                activity.enterFullScreen {
                    // The reply is sent only when enterFullScreen invokes this lambda.
                    result.success(true)
                }

            else -> result.notImplemented()
        }
    }
}
