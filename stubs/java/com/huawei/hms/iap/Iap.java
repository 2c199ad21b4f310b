// Stand-in for Huawei HMS's in-app purchases (a billing service: not rebuilt). Its store sells what
// its catalogue lists, answers unpaid, and its payment screen pays nothing: only a test's own call
// may add an owned purchase (addOwnedPurchase) or make the environment fail (setEnvFailure).
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Iap {
    /** The store's product ids and prices. */
    public static final Map<String, String> CATALOGUE = Map.of("pack_pro", "EUR 4.99");
    public static final String PAY_ACTION = "com.huawei.hms.iap.PAY";
    private static final List<String> owned = new ArrayList<>();
    private static Status envFailure;

    private Iap() {
    }

    /** A test's own call: the store holds this InAppPurchaseData JSON as owned. */
    public static void addOwnedPurchase(String purchaseDataJson) {
        owned.add(purchaseDataJson);
    }

    /** A test's own call: isEnvReady fails with this status (null: it succeeds). */
    public static void setEnvFailure(Status status) {
        envFailure = status;
    }

    /** A test's own call: the store as it starts, with nothing owned and a ready environment. */
    public static void reset() {
        owned.clear();
        envFailure = null;
    }

    public static IapClient getIapClient(Activity activity) {
        return new IapClient() {
            @Override
            public Task<IsEnvReadyResult> isEnvReady() {
                return envFailure == null ? Task.succeeded(new IsEnvReadyResult())
                        : Task.failed(new IapApiException(envFailure));
            }

            @Override
            public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
                List<ProductInfo> products = new ArrayList<>();
                // The request's price type is ignored here, while HMS answers only with products
                // of the requested type.
                for (String id : req.getProductIds()) {
                    if (CATALOGUE.containsKey(id)) {
                        products.add(new ProductInfo(id, CATALOGUE.get(id)));
                    }
                }
                return Task.succeeded(new ProductInfoResult(products));
            }

            @Override
            public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
                // Every owned purchase comes back whatever the request's price type, and without
                // signatures, unlike HMS, which answers per price type and signs each purchase.
                return Task.succeeded(new OwnedPurchasesResult(new ArrayList<>(owned)));
            }

            @Override
            public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
                if (!CATALOGUE.containsKey(req.getProductId())) {
                    return Task.failed(new IapApiException(new Status(60001, null)));
                }
                Intent pay = new Intent(PAY_ACTION).putExtra("productId", req.getProductId());
                return Task.succeeded(new PurchaseIntentResult(new Status(0, pay)));
            }
        };
    }
}
