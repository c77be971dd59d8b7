// Stand-in for Capacitor (the plug-ins' host, not served here): the plug-in annotation.
package com.getcapacitor.annotation

/** The name under which the Bridge registers the plug-in and the web page calls it. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
