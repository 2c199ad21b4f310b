// Stand-in for Huawei HMS's task listener (not served by any registry).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
