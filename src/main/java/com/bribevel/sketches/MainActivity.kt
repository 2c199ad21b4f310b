/*
 * Sets up the Flutter activity's engine. It adds the info plugin and registers a factory that
 * builds one drawing view per Flutter view id. It also wires the iap method channel to the billing
 * service in both directions: Dart's buyPro and refreshStore calls go to billing, and billing's
 * listener calls back into Dart as onStoreUpdate with purchased and price. The default display is
 * kept in the companion so that getOrientation can be read without an activity reference.
 */
package com.bribevel.sketches

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowInsets
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity Android starts. It joins the Dart UI to the device-info plugin, the drawing views
 * and the store.
 */
class MainActivity : FlutterActivity() {
    /**
     * Each activity instance has its own billing service. It is attached to this activity at the
     * end of configureFlutterEngine and also receives the results of screens started for a result.
     */
    private val billing = BillingServiceImpl()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stored before super.onCreate, which is where FlutterActivity configures the engine, so
        // views and plugins created there already get the real rotation from getOrientation
        // instead of the ROTATION_0 fallback.
        defaultDisplay = (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        flutterEngine.plugins.add(InfoChannelPlugin())
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "com.bribevel.sketches/drawingview",
            object : PlatformViewFactory(null) {
                // args is ignored. Each drawing view gets the shared messenger and the Flutter
                // view id, and its channel is named after that id; the tests talk to
                // drawingview_<id>.
                override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
                    FlutterDrawingView(context, messenger, viewId)
            })

        val iap = MethodChannel(messenger, "com.bribevel.sketches/iap")
        iap.setMethodCallHandler { call, result ->
            when (call.method) {
                "buyPro" -> {
                    // Replies at once with null. The outcome of the purchase reaches Dart later as
                    // onStoreUpdate through the listener, never through this reply.
                    billing.buyPro()
                    result.success(null)
                }
                "refreshStore" -> CoroutineScope(Dispatchers.Main).launch {
                    billing.refreshStore()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // The listener must be set first: attachActivity reports the store's state at once.
        billing.setUpdateListener(object : ResultCallback {
            // Whatever thread billing calls from, withContext moves invokeMethod onto the main
            // thread, where channel traffic runs. success becomes purchased and result becomes
            // price.
            override suspend fun onResult(success: Boolean, result: String) = withContext(Dispatchers.Main) {
                iap.invokeMethod("onStoreUpdate", mapOf("purchased" to success, "price" to result))
            }
        })
        billing.attachActivity(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The store's screens started for a result report back here. StoreTest answers request
        // codes 4200 and 4201 this way.
        billing.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * On API 30 (R) and later, the bars are hidden with the window's insets controller; on earlier
     * versions the immersive-sticky flags are used. callback runs straight after the hide request,
     * on the caller's thread.
     */
    fun enterFullScreen(callback: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        callback()
    }

    companion object {
        /**
         * Shared by every activity instance, so the last onCreate wins. It is null until the first
         * onCreate, and until then getOrientation answers ROTATION_0.
         */
        private var defaultDisplay: Display? = null

        /** The display's current rotation, a Surface.ROTATION_* value. */
        @JvmStatic
        fun getOrientation(): Int = defaultDisplay?.rotation ?: Surface.ROTATION_0
    }
}
