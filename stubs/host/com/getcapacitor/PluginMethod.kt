// Stand-in for Capacitor (the plug-ins' host, not served here): marks a method the web page may call.
package com.getcapacitor

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
