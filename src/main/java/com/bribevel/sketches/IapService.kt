/*
 * The Pro purchase as a contract: attach an activity, set the listener, then buy or refresh.
 * refreshStore suspends until the store has answered.
 */
package com.bribevel.sketches

import android.app.Activity

/**
 * The store's Pro purchase as MainActivity uses it; the listener hears (purchased, price).
 */
interface IapService {
    fun attachActivity(activity: Activity)
    fun setUpdateListener(listener: ResultCallback)
    fun buyPro()
    suspend fun refreshStore()
}
