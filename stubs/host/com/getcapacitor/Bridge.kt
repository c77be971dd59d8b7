// Stand-in for Capacitor (the plug-ins' host, not served here): makes each registered plug-in,
// gives it the activity as its context, loads it, and calls its @PluginMethod methods by name.
package com.getcapacitor

import android.content.Context
import com.getcapacitor.annotation.CapacitorPlugin

class Bridge(context: Context, pluginClasses: List<Class<out Plugin>>) {
    private val plugins = LinkedHashMap<String, Plugin>()

    init {
        for (cls in pluginClasses) {
            val plugin = cls.getDeclaredConstructor().newInstance()
            plugin.context = context
            plugins[cls.getAnnotation(CapacitorPlugin::class.java).name] = plugin
            plugin.load()
        }
    }

    fun getPlugin(name: String): Plugin? = plugins[name]

    fun callPluginMethod(pluginName: String, methodName: String, call: PluginCall) {
        val plugin = plugins[pluginName] ?: throw IllegalArgumentException("no plug-in $pluginName")
        val method = plugin.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        } ?: throw IllegalArgumentException("no method $pluginName.$methodName")
        method.invoke(plugin, call)
    }
}
