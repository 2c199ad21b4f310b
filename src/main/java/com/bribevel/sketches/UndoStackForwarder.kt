/*
 * Adapts the native undo-stack listener to a single string callback. Each of the four events
 * decodes its byte name, logs it at verbose level and passes it to onUpdate, so the receiver
 * cannot tell which kind of event fired.
 */
package com.bribevel.sketches

import android.util.Log
import com.bribevel.sketches.engine.DrawingRenderer

class UndoStackForwarder(private val onUpdate: (method: String) -> Unit) :
    DrawingRenderer.UndoStackListener {
    companion object {
        // Drops the trailing terminator byte sent by the native engine
        fun decodeEvent(eventName: ByteArray): String {
            // Example: the bytes of "undo" plus one terminator (size 5) give substring(0, 4),
            // which is "undo"; an empty array gives an end index of -1, and substring throws.
            return eventName.toString(Charsets.UTF_8).substring(0, eventName.size - 1)
        }

        fun parseStackIndex(tag: String): Int {
            try {
                if (tag.startsWith("layer") || tag.endsWith("flip")) {
                    // Example: "layer#3" gives 2. A tag without '#', or with a non-number after
                    // it, throws here, is logged, and falls through to -1, as does any tag that
                    // matches neither test.
                    return tag.split("#")[1].toInt() - 1
                }
            } catch (e: Exception) {
                Log.w("StackEventListener", "can't parse " + tag)
            }

            return -1
        }
    }

    override fun onUndoStackUnstackEvent(eventName: ByteArray) {
        val method = decodeEvent(eventName)
        Log.v("StackEventListener", "onUndoStackUnstackEvent " + method)
        onUpdate(method)
    }

    override fun onUndoStackStackEvent(eventName: ByteArray) {
        val method = decodeEvent(eventName)
        Log.v("StackEventListener", "onUndoStackStackEvent " + method)
        onUpdate(method)
    }

    override fun onUndoStackRedoEvent(eventName: ByteArray) {
        val method = decodeEvent(eventName)
        Log.v("StackEventListener", "onUndoStackRedoEvent " + method)
        onUpdate(method)
    }

    override fun onUndoStackUndoEvent(eventName: ByteArray) {
        val method = decodeEvent(eventName)
        Log.v("StackEventListener", "onUndoStackUndoEvent " + method)
        onUpdate(method)
    }
}
