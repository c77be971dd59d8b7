// Plain device stand-in: the Sunmi built-in printer service, as a local binder with a model, a
// paper setting and a state code, recording the raw data sent to it.
package com.belrotix.rfidpos.standin

import java.io.ByteArrayOutputStream
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

class SunmiPrinterStandIn : IWoyouService.Stub() {
    @Volatile var model = "T2"
    /** 1 is 58 mm paper, anything else 80 mm. */
    @Volatile var paper = 1
    @Volatile var state = 1
    private val received = ByteArrayOutputStream()

    override fun getPrinterModal(): String = model
    override fun getPrinterPaper(): Int = paper
    override fun updatePrinterState(): Int = state

    override fun sendRAWData(data: ByteArray, callback: ICallback?) {
        synchronized(received) { received.write(data) }
        callback?.onRunResult(true)
    }

    fun received(): ByteArray = synchronized(received) { received.toByteArray() }
}
