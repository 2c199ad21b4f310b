// Stand-in for Huawei HMS's IapClient: the store calls that BillingServiceImpl makes.
package com.huawei.hms.iap;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

/**
 * HMS's IapClient also has consumeOwnedPurchase and other calls that this stub lacks.
 */
public interface IapClient {
    Task<IsEnvReadyResult> isEnvReady();

    Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req);

    Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req);

    Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req);
}
