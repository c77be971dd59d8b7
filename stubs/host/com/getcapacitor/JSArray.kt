// Stand-in for Capacitor (the plug-ins' host, not served here): a JSON array.
package com.getcapacitor

import org.json.JSONArray

class JSArray : JSONArray()
