// Stand-in for Huawei HMS's InAppPurchaseData: a purchase read from its JSON.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only two fields here; HMS's class also exposes the purchase token and more.
 */
public class InAppPurchaseData {
    private final String productId;
    private final int purchaseState;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        productId = data.getString("productId");
        purchaseState = data.getInt("purchaseState");
    }

    public String getProductId() {
        return productId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
