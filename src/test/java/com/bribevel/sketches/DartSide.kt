/*
 * A harness that starts MainActivity under Robolectric with choreographer frames paused. It sends
 * method calls through the engine's DartExecutor as Dart would and reads back what the app sent on
 * each channel. Every call is followed by waitFor, which steps the main looper one 16 ms frame at
 * a time until the reply is done, so tests read results synchronously. Order matters: the first
 * init block resets process-wide state and runs beforeStart before the activity is built, and one
 * frame runs before any call.
 */
package com.bribevel.sketches

import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.huawei.hms.iap.Iap
import com.huawei.hms.jos.JosApps
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.ByteArrayInputStream
import java.time.Duration

/**
 * Plays the Dart UI: starts MainActivity as Android does and talks to it through the Flutter
 * stand-in's channels. The stores start empty; beforeStart may set them up.
 */
class DartSide(beforeStart: () -> Unit = {}) {
    init {
        // Frames advance only when waitFor steps the looper, each one FRAME long.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(FRAME)
        // FileProvider keeps the roots it found for the process; each test has its own data folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Store and update state live in the process, so they are reset before each app starts.
        // beforeStart runs after the reset, so a test's own setup is kept.
        Iap.reset()
        JosApps.setUpdate(null)
        beforeStart()
    }

    // Kotlin runs property initialisers and init blocks in order of appearance, so the activity is
    // built only after the first init block has reset everything.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val dart: DartExecutor = activity.flutterEngine.dartExecutor

    init {
        waitFor { true } // the first frame, before Dart calls
    }

    /** Dart's call; the reply is awaited while the main looper and the app's threads run. */
    fun call(channel: String, method: String, args: Any? = null): DartExecutor.Reply {
        // The reply is filled in when the app answers on the main looper. waitFor steps frames
        // until done is true and fails after five seconds.
        val reply = dart.invokeMethod(channel, method, args)
        waitFor { reply.done }
        return reply
    }

    /** Creates a drawing view as Flutter does and waits for its "onStart"; answers its channel. */
    fun createCanvas(id: Int = 0): String {
        // Flutter's create message for a drawing view. The view counts as ready once it has sent
        // onStart on its own channel.
        call("flutter/platform_views", "create", mapOf("id" to id, "viewType" to "com.bribevel.sketches/drawingview"))
        val channel = "com.bribevel.sketches/drawingview_$id"
        waitFor { received(channel, "onStart").isNotEmpty() }
        return channel
    }

    /** One onPan event, with one finger unless a second point is given. */
    fun pan(channel: String, type: String, x: Double, y: Double, second: Pair<Double, Double>? = null, isStylus: Boolean = false) =
        call(channel, "onPan", mapOf(
            "type" to type, "x1" to x, "y1" to y, "x2" to second?.first, "y2" to second?.second,
            "pressure" to 1.0, "isStylus" to isStylus, "time" to System.currentTimeMillis()
        )).value

    /** A one-finger stroke through the points. */
    fun stroke(channel: String, vararg points: Pair<Double, Double>) {
        // The first point is START, the last is END, and any points between are UPDATE. A single
        // point sends only START; two points send START then END.
        points.forEachIndexed { i, (x, y) ->
            pan(channel, if (i == 0) "START" else if (i == points.size - 1) "END" else "UPDATE", x, y)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun layers(channel: String) = call(channel, "getLayers").value as List<Map<String, Any>>

    fun colorAt(channel: String, x: Double, y: Double) = call(channel, "getColor", mapOf("x" to x, "y" to y)).value as Int

    // Everything Dart has received on the channel, in arrival order, kept only for one method
    // name.
    fun received(channel: String, method: String) = dart.received(channel).filter { it.method == method }

    /** Has the content resolver answer uri with the bytes, in a stream that notes whether it was closed. */
    fun serve(uri: String, bytes: ByteArray) = ServedStream(bytes).also {
        // The resolver hands out this same stream object, so a test can check closed afterwards.
        shadowOf(activity.contentResolver).registerInputStream(Uri.parse(uri), it)
    }

    class ServedStream(bytes: ByteArray) : ByteArrayInputStream(bytes) {
        var closed = false
        /**
         * Only records that close was called; the bytes stay readable.
         */
        override fun close() { closed = true }
    }

    /**
     * Runs the main looper a frame at a time until the condition holds, or fails after five seconds
     * (the drawing view's frame loop runs as long as a stroke does).
     */
    fun waitFor(condition: () -> Boolean) {
        // The deadline is wall-clock time, so a condition that never holds fails with "timed out"
        // after about five seconds.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Advances the paused looper clock by one frame and runs whatever became due. The
            // short sleep below lets the app's background threads progress between frames.
            shadowOf(Looper.getMainLooper()).idleFor(FRAME)
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    companion object {
        /**
         * Used both as the choreographer's frame delay and as the looper step, so each step runs
         * one frame.
         */
        val FRAME: Duration = Duration.ofMillis(16)
        const val INFOS = "com.bribevel.sketches/infos"
        const val IAP = "com.bribevel.sketches/iap"
    }
}
