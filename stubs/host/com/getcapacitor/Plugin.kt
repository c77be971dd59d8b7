// Stand-in for Capacitor (the plug-ins' host, not served here): the plug-in base class. The Bridge
// gives it its context and calls load(); addListener keeps the call so that each event of its
// eventName resolves it again.
package com.getcapacitor

import android.content.Context

open class Plugin {
    lateinit var context: Context
        internal set

    private val listeners = HashMap<String, MutableList<PluginCall>>()

    open fun load() {}

    @PluginMethod
    fun addListener(call: PluginCall) {
        synchronized(listeners) { listeners.getOrPut(call.getString("eventName") ?: "") { ArrayList() }.add(call) }
    }

    protected fun notifyListeners(eventName: String, data: JSObject) {
        val calls = synchronized(listeners) { listeners[eventName]?.toList() } ?: return
        for (call in calls) call.resolve(data)
    }
}
