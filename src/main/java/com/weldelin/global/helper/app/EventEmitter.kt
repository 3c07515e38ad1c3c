/*
 * Passes named events, each with an optional Bundle, to registered listeners in the order they
 * registered, usually through the shared instance in the companion object; a listener equal to one
 * already present is not added twice.
 */
package com.weldelin.global.helper.app

import android.os.Bundle

class EventEmitter {
    private val listeners = mutableListOf<EventEmitterListener>()

    fun emit(eventName: String, data: Bundle?) {
        listeners.forEach { it.on(eventName, data) }
    }

    fun registerListener(listener: EventEmitterListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun unregisterListener(listener: EventEmitterListener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    companion object {
        var instance = EventEmitter()
    }

    interface EventEmitterListener {
        fun on(eventName: String, data: Bundle?)
    }
}
