/*
 * A runnable walkthrough. It starts the app, asks for the flavor and waits for the first store
 * update. It then makes a canvas, draws one line in 0xFF2266AA, and prints the pixel under it and
 * every notice that each channel received.
 */
package com.bribevel.sketches

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: runs the app under Robolectric with this class playing the Dart side, and
 * prints the replies and what Dart received.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val app = DartSide()
        println("getFlavorName -> " + app.call(DartSide.INFOS, "getFlavorName"))
        // The app sends its first onStoreUpdate by itself after start, so the test waits for it
        // before printing.
        app.waitFor { app.received(DartSide.IAP, "onStoreUpdate").isNotEmpty() }
        app.dart.received(DartSide.IAP).forEach { println("Dart received on iap: $it") }

        val canvas = app.createCanvas()
        app.call(canvas, "clearHistory")
        println("setColor 0xFF2266AA -> " + app.call(canvas, "setColor", mapOf("color" to 0xFF2266AA)))
        // The middle point at x 60 is where the pixel is read below.
        app.stroke(canvas, 20.0 to 40.0, 60.0 to 40.0, 100.0 to 40.0)
        println("getColor at (60, 40) -> 0x" + Integer.toHexString(app.colorAt(canvas, 60.0, 40.0)))
        app.dart.received(canvas).forEach { println("Dart received on canvas: $it") }
    }
}
