// Stand-in for Capacitor (the plug-ins' host, not served here): one call from the web page, with
// its JSON arguments; resolve hands the result back to the caller.
package com.getcapacitor

class PluginCall(val data: JSObject, private val onResult: (JSObject) -> Unit) {
    fun getString(name: String, defaultValue: String? = null): String? =
        data.opt(name) as? String ?: defaultValue

    fun getInt(name: String, defaultValue: Int? = null): Int? =
        (data.opt(name) as? Number)?.toInt() ?: defaultValue

    fun resolve(result: JSObject) = onResult(result)
}
