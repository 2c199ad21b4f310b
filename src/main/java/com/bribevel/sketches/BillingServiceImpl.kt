package com.bribevel.sketches

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.util.Log

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.jos.JosApps

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException

/**
 * Drives the single in-app product pack_pro through the IAP client. Each store refresh checks the
 * environment once, fetches the price once and re-reads ownership, then reports both to the
 * listener.
 */
class BillingServiceImpl : IapService {
    /**
     * Needed by the listeners to start resolution screens. It stays null until attachActivity
     * runs, and while null a purchase needing resolution ends in an error.
     */
    private var activity: Activity? = null

    private lateinit var iapClient: IapClient
    /**
     * Must be set before any refresh runs, because updateStore always calls it, including in the
     * coroutine that attachActivity launches.
     */
    private lateinit var updateListener: ResultCallback

    /**
     * Once envReady and a non-empty price are cached they are not queried again, while purchased
     * is recomputed on every refresh.
     */
    private var envReady = false
    private var purchased = false
    private var price = ""

    /**
     * Set only when a resolution screen starts, and resumed later by onActivityResult.
     */
    private var envContinuation: Continuation<Boolean>? = null
    private var purchaseContinuation: Continuation<Unit>? = null

    /**
     * Has to be called first, since it initializes iapClient. It then refreshes without allowing
     * resolution screens and separately starts an app-update check.
     */
    override fun attachActivity(activity: Activity) {
        iapClient = Iap.getIapClient(activity)
        this.activity = activity
        GlobalScope.launch {
            updateStore(false)
        }
        val appUpdateClient = JosApps.getAppUpdateClient(activity)
        appUpdateClient.checkAppUpdate(activity, UpdateCheckCallback(activity))
    }

    override fun setUpdateListener(listener: ResultCallback) {
        this.updateListener = listener
    }

    /**
     * Refreshes with resolution allowed so the environment can be fixed first, then purchases,
     * then refreshes again to read ownership. An exception from purchasePro ends the coroutine
     * before the last refresh.
     */
    override fun buyPro() {
        GlobalScope.launch {
            updateStore(true)
            purchasePro()
            updateStore(false)
        }
    }

    override suspend fun refreshStore() {
        updateStore(true)
    }

    /**
     * Success with a resolution screen parks the continuation for onActivityResult; every other
     * outcome resumes with an exception.
     */
    private suspend fun purchasePro() = suspendCoroutine<Unit> { cont ->
        val req = PurchaseIntentReq().apply {
            productId = "pack_pro"
            priceType = 1
        }
        val task = iapClient.createPurchaseIntent(req)
        task.addOnSuccessListener(PurchaseSuccessListener(cont, this))
        task.addOnFailureListener(PurchaseFailureListener(cont))
    }

    /**
     * Resumes true when ready. Otherwise EnvFailureListener either parks the continuation behind a
     * resolution screen or resumes with the failure.
     */
    private suspend fun checkEnvReady(allowResolution: Boolean) = suspendCoroutine<Boolean> { cont ->
        val task = iapClient.isEnvReady()
        task.addOnSuccessListener(EnvSuccessListener(cont))
        task.addOnFailureListener(EnvFailureListener(cont, this, allowResolution))
    }

    /**
     * The hosting activity must forward its results here. For 4200 the purchase resumes whatever
     * resultCode is, because the following refresh reads ownership. For 4201 a non-null data
     * intent counts as ready.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 4200: purchase resolution, 4201: environment resolution
        if (requestCode == 4200) {
            purchaseContinuation?.resume(Unit)
            purchaseContinuation = null
        } else if (requestCode == 4201) {
            if (data != null) envContinuation?.resume(true)
            else envContinuation?.resume(false)
        }
    }

    /**
     * The steps run in order and an exception skips the rest. For example, if the environment
     * check throws, no price or ownership query runs, and the listener gets the previous purchased
     * and price values.
     */
    private suspend fun updateStore(allowResolution: Boolean) {
        try {
            if (!envReady) {
                envReady = checkEnvReady(allowResolution)
            }
            // An empty price means it was never fetched, so a failed fetch is tried again on the
            // next refresh.
            if (price.isEmpty()) {
                price = queryProPrice()
            }
            purchased = queryOwnedPro()
        } catch (e: Exception) {
            Log.e("HuaweiIAP", "can't update store")
        }
        updateListener.onResult(purchased, price)
    }

    /**
     * Only pack_pro is requested, so the first product in the result supplies the price string.
     */
    private suspend fun queryProPrice() = suspendCoroutine<String> { cont ->
        val req = ProductInfoReq().apply {
            priceType = 1
            productIds = listOf("pack_pro")
        }
        val task = iapClient.obtainProductInfo(req)
        task.addOnSuccessListener(PriceSuccessListener(cont))
        task.addOnFailureListener(PriceFailureListener(cont))
    }

    /**
     * Resumes true only if an owned record parses as pack_pro with purchase state 0. Failures
     * resume false instead of throwing.
     */
    private suspend fun queryOwnedPro() = suspendCoroutine<Boolean> { cont ->
        val req = OwnedPurchasesReq().apply {
            priceType = 1
        }
        val task = iapClient.obtainOwnedPurchases(req)
        task.addOnSuccessListener(OwnedSuccessListener(cont))
        task.addOnFailureListener(OwnedFailureListener(cont))
    }

    class PurchaseSuccessListener(
        private val cont: Continuation<Unit>,
        private val billing: BillingServiceImpl
    ) : OnSuccessListener<PurchaseIntentResult> {

        /**
         * The purchase screen is shown only when the status has a resolution and an activity is
         * attached. The continuation is stored after the screen starts, and a SendIntentException
         * falls through to the error.
         */
        override fun onSuccess(result: PurchaseIntentResult) {
            val status = result.status
            if (status.hasResolution()) {
                try {
                    billing.activity?.let {
                        status.startResolutionForResult(it, 4200)
                        billing.purchaseContinuation = cont
                        return
                    }
                } catch (e: IntentSender.SendIntentException) {
                }
            }
            cont.resumeWithException(Error("Can't buy"))
        }
    }

    class PurchaseFailureListener(private val cont: Continuation<Unit>) : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.w("HuaweiIAP", "Can't buy", e)
            cont.resumeWithException(e)
        }
    }

    class EnvFailureListener(
        private val cont: Continuation<Boolean>,
        private val billing: BillingServiceImpl,
        private val allowResolution: Boolean
    ) : OnFailureListener {
        /**
         * Only status 60050 with a resolution, when resolution is allowed, opens the screen and
         * parks the continuation. Every other failure, including 60054, which is only logged,
         * reaches updateStore as an exception, so envReady stays false and the next refresh checks
         * again.
         */
        override fun onFailure(e: Exception) {
            if (e is IapApiException) {
                val status = e.status
                if (status.statusCode == 60050) {
                    if (status.hasResolution() && allowResolution) {
                        try {
                            status.startResolutionForResult(billing.activity, 4201)
                            billing.envContinuation = cont
                            return
                        } catch (e: IntentSender.SendIntentException) {
                        }
                    }
                } else if (status.statusCode == 60054) {
                    Log.w("HuaweiIAP", "IAP not supported")
                }
            }
            cont.resumeWithException(e)
        }
    }

    class EnvSuccessListener(private val cont: Continuation<Boolean>) : OnSuccessListener<IsEnvReadyResult> {
        override fun onSuccess(result: IsEnvReadyResult) {
            Log.d("HuaweiIAP", "IAP initialized")
            cont.resume(true)
        }
    }

    class PriceSuccessListener(private val cont: Continuation<String>) : OnSuccessListener<ProductInfoResult> {
        override fun onSuccess(result: ProductInfoResult) {
            val product = result.productInfoList.first()
            cont.resume(product.price)
        }
    }

    class PriceFailureListener(private val cont: Continuation<String>) : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.w("HuaweiIAP", "Can't updateProduct", e)
            cont.resumeWithException(e)
        }
    }

    class OwnedSuccessListener(private val cont: Continuation<Boolean>) : OnSuccessListener<OwnedPurchasesResult> {
        override fun onSuccess(result: OwnedPurchasesResult?) {
            // A null result or list resumes false, and records that fail JSON parsing are skipped.
            // Returning after the first match keeps the continuation from being resumed a second
            // time.
            result?.inAppPurchaseDataList?.forEach { data ->
                try {
                    val purchase = InAppPurchaseData(data)
                    if (purchase.productId == "pack_pro" && purchase.purchaseState == 0) {
                        cont.resume(true)
                        return
                    }
                } catch (e: JSONException) {
                }
            }
            cont.resume(false)
        }
    }

    class OwnedFailureListener(private val cont: Continuation<Boolean>) : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.w("HuaweiIAP", "Can't retrieve purchase", e)
            // The error is logged and reported as not owned, so updateStore still finishes with
            // purchased false.
            cont.resume(false)
        }
    }
}
