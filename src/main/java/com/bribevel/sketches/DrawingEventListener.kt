/*
 * Callbacks from the drawing view: a free-form event name, a wet or dry flag, whether undo and
 * redo are possible, a list of layer maps, and the view's start and stop.
 */
package com.bribevel.sketches

/**
 * What the drawing view tells its host; FlutterDrawingView passes each on to Dart.
 */
interface DrawingEventListener {
    fun notifyEvent(event: String)
    fun notifyDry(dry: Boolean)
    fun notifyStackUpdate(canUndo: Boolean, canRedo: Boolean)
    fun notifyLayerUpdate(list: List<Map<String, Any>>)
    fun onStart()
    fun onStop()
}
