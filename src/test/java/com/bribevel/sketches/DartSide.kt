package com.bribevel.sketches

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart UI: starts MainActivity as Android does and talks to it through the Flutter
 * stand-in's channels.
 */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val dart: DartExecutor = activity.flutterEngine.dartExecutor

    /** Dart's call; the reply is awaited while the main looper and the app's threads run. */
    fun call(channel: String, method: String, args: Any? = null): DartExecutor.Reply {
        val reply = dart.invokeMethod(channel, method, args)
        waitFor { reply.done }
        return reply
    }

    fun received(channel: String, method: String) = dart.received(channel).filter { it.method == method }

    /** Runs the main looper until the condition holds, or fails after five seconds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    companion object {
        const val INFOS = "com.bribevel.sketches/infos"
        const val IAP = "com.bribevel.sketches/iap"
    }
}
