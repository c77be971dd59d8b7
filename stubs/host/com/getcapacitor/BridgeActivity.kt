// Stand-in for Capacitor (the plug-ins' host, not served here): the activity that an app extends
// and registers its own plug-ins with; on create it starts the Bridge with them.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle

open class BridgeActivity : Activity() {
    private val initialPlugins = ArrayList<Class<out Plugin>>()

    lateinit var bridge: Bridge
        private set

    fun registerPlugin(plugin: Class<out Plugin>) {
        initialPlugins.add(plugin)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bridge = Bridge(this, initialPlugins)
    }
}
