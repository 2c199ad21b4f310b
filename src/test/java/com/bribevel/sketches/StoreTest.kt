/*
 * Tests the Pro purchase and the update check end to end. Each test starts its own app, may seed
 * the store in beforeStart, and reads the onStoreUpdate maps that Dart received. Screens the app
 * starts for a result are answered by hand with RESULT_OK, and the answers reach billing through
 * MainActivity.onActivityResult.
 */
package com.bribevel.sketches

import android.app.Activity
import android.content.Intent
import com.huawei.hms.iap.Iap
import com.huawei.hms.jos.JosApps
import com.huawei.hms.support.api.client.Status
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Pro purchase and app update, from the start through the store stand-ins. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * Only the argument maps, in arrival order.
     */
    private fun updates(app: DartSide) = app.received(DartSide.IAP, "onStoreUpdate").map { it.arguments }

    private fun awaitUpdates(app: DartSide, count: Int) = app.waitFor { updates(app).size >= count }

    /** The store's screen that the app started, answered as the user leaves it. */
    private fun answerStoreScreen(app: DartSide, requestCode: Int, data: Intent?) {
        // Waits until the app has started a screen for a result and checks its request code. It
        // then returns RESULT_OK with data, which goes back through MainActivity.onActivityResult.
        app.waitFor { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(requestCode, started.requestCode)
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun buyProGoesThroughTheStoreScreenAndStaysUnpaid() {
        val app = DartSide()
        awaitUpdates(app, 1)
        // The first update after start: not purchased, with the store's price text.
        assertEquals(mapOf("purchased" to false, "price" to "EUR 4.99"), updates(app)[0])

        app.call(DartSide.IAP, "buyPro")
        // Leaving the store screen with no data brings further updates, and the third one is still
        // unpaid.
        answerStoreScreen(app, 4200, null)
        awaitUpdates(app, 3)
        assertEquals(mapOf("purchased" to false, "price" to "EUR 4.99"), updates(app)[2])

        app.call(DartSide.IAP, "refreshStore")
        // refreshStore replies only after its update is sent, so the count is 4 without waiting.
        assertEquals(4, updates(app).size)
    }

    @Test
    fun onlyAPurchasedProPackCounts() {
        val app = DartSide {
            // None of these counts: another product, pack_pro with purchaseState 1, and text that
            // is not JSON. The update is still sent.
            Iap.addOwnedPurchase("""{"productId":"pack_other","purchaseState":0}""")
            Iap.addOwnedPurchase("""{"productId":"pack_pro","purchaseState":1}""")
            Iap.addOwnedPurchase("not json")
        }
        awaitUpdates(app, 1)
        assertEquals(false, (updates(app)[0] as Map<*, *>)["purchased"])

        // Adding pack_pro with purchaseState 0 makes purchased true at the next refresh.
        Iap.addOwnedPurchase("""{"productId":"pack_pro","purchaseState":0}""")
        app.call(DartSide.IAP, "refreshStore")
        assertEquals(true, (updates(app)[1] as Map<*, *>)["purchased"])
    }

    @Test
    fun buyProSignsInFirstWhenTheEnvironmentIsNotReady() {
        // The environment check fails with a status that carries a sign-in intent, so the first
        // update has an empty price.
        val app = DartSide { Iap.setEnvFailure(Status(60050, Intent("com.huawei.hms.SIGN_IN"))) }
        awaitUpdates(app, 1)
        assertEquals(mapOf("purchased" to false, "price" to ""), updates(app)[0])
        app.call(DartSide.IAP, "buyPro")
        // buyPro first opens the sign-in screen (4201) and then the store screen (4200). Only
        // after both does the price come through, twice.
        answerStoreScreen(app, 4201, Intent())
        answerStoreScreen(app, 4200, null)
        app.waitFor { updates(app).count { (it as Map<*, *>)["price"] == "EUR 4.99" } == 2 }
    }

    @Test
    fun updateDialogShowsOnlyWhenTheStoreHasAnUpdate() {
        val app = DartSide()
        app.waitFor { updates(app).isNotEmpty() }
        // Called directly with null info, it shows no dialog.
        UpdateCheckCallback(app.activity).onUpdateInfo(null)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A second app, whose store reports version "2.0", shows a dialog that names that version.
        val updated = DartSide { JosApps.setUpdate(ApkUpgradeInfo("2.0")) }
        updated.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("2.0"))
    }
}
