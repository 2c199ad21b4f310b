// Stand-in for Huawei HMS's IapApiException: a store call's failure with its status.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {
    private final Status status;

    public IapApiException(Status status) {
        super("IAP status " + status.getStatusCode());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
