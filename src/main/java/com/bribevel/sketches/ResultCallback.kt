/*
 * Suspending callback contract that reports a success flag with a string result.
 */
package com.bribevel.sketches

interface ResultCallback {
    suspend fun onResult(success: Boolean, result: String)
}
