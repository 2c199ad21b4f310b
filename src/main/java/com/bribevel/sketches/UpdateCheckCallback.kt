/*
 * Handles update-check results by opening the update SDK's upgrade dialog for the activity given
 * at construction; the other result callbacks do nothing.
 */
package com.bribevel.sketches

import android.app.Activity
import android.content.Intent
import com.huawei.hms.jos.JosApps
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack

class UpdateCheckCallback(private val activity: Activity) : CheckUpdateCallBack {

    fun showUpdateDialog(apkUpgradeInfo: ApkUpgradeInfo) {
        JosApps.getAppUpdateClient(activity).showUpdateDialog(activity, apkUpgradeInfo, false)
    }

    override fun onUpdateInfo(intent: Intent?) {
        if (intent != null) {
            // A null intent, or an extra that is missing or of another type, ends the callback
            // without showing anything.
            val info = intent.getSerializableExtra("updatesdk_update_info") as? ApkUpgradeInfo
                ?: return
            showUpdateDialog(info)
        }
    }

    override fun onMarketInstallInfo(intent: Intent) {
    }

    override fun onMarketStoreError(code: Int) {
    }

    override fun onUpdateStoreError(code: Int) {
    }
}
