// Stand-in for Huawei HMS's IsEnvReadyResult.
package com.huawei.hms.iap.entity;

public class IsEnvReadyResult {
}
