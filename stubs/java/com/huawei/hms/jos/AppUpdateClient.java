// Stand-in for Huawei HMS's AppUpdateClient: the update check answers on the main thread, and the
// update dialog is a plain one naming the new version.
package com.huawei.hms.jos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class AppUpdateClient {
    private final ApkUpgradeInfo update;

    AppUpdateClient(ApkUpgradeInfo update) {
        this.update = update;
    }

    /** Calls back onUpdateInfo with an intent that holds the update under "updatesdk_update_info", if any. */
    public void checkAppUpdate(Context context, CheckUpdateCallBack callback) {
        Intent intent = new Intent();
        if (update != null) {
            intent.putExtra("updatesdk_update_info", update);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onUpdateInfo(intent));
    }

    public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean isExit) {
        // The OK button only closes this dialog: nothing is downloaded or installed, unlike HMS's
        // update dialog.
        new AlertDialog.Builder(context)
                .setTitle("Update")
                .setMessage("Version " + info.getVersion_() + " is available.")
                .setCancelable(!isExit)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
