/*
 * The smallest start check: the app comes up through MainActivity, and the info channel answers
 * getFlavorName with the build's flavor.
 */
package com.bribevel.sketches

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsThroughMainActivityAndAnswersFlavor() {
        val app = DartSide()
        assertEquals("huawei", app.call(DartSide.INFOS, "getFlavorName").value)
    }
}
