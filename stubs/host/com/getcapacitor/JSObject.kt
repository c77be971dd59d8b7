// Stand-in for Capacitor (the plug-ins' host, not served here): a JSON object whose puts chain.
package com.getcapacitor

import org.json.JSONObject

class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    fun put(key: String, value: String?): JSObject = apply { super.put(key, value) }
    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}
