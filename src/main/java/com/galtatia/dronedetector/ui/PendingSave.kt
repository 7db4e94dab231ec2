package com.galtatia.dronedetector.ui

/** A pending save request: the last N seconds, or a time range with a frequency band. */
sealed class PendingSave {
    data class LastSeconds(val seconds: Double) : PendingSave()
    /**
     * fLo and fHi bound the band; LastSeconds carries no band.
     */
    data class RangeMs(val fromMs: Long, val toMs: Long, val fLo: Double, val fHi: Double) : PendingSave()
}
