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
        app.waitFor { app.received(DartSide.IAP, "onStoreUpdate").isNotEmpty() }
        app.dart.received(DartSide.IAP).forEach { println("Dart received on iap: $it") }
    }
}
