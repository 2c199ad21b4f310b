// Stand-in for Huawei HMS's JOS app-update service (an app store: not rebuilt). It reports no update
// unless a test's own call has set one with setUpdate.
package com.huawei.hms.jos;

import android.app.Activity;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;

public final class JosApps {
    private static ApkUpgradeInfo update;

    private JosApps() {
    }

    /** A test's own call: the store reports this update (null: none). */
    public static void setUpdate(ApkUpgradeInfo info) {
        update = info;
    }

    public static AppUpdateClient getAppUpdateClient(Activity activity) {
        return new AppUpdateClient(update);
    }
}
