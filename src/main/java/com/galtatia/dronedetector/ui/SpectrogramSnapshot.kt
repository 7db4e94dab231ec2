package com.galtatia.dronedetector.ui

/**
 * Spectrogram frames for the UI, oldest first; timesMs[i] (ms since the session start) belongs to
 * frames[i]. The default is the empty snapshot shown before any polling.
 */
class SpectrogramSnapshot(
    val frames: Array<FloatArray> = emptyArray(),
    val timesMs: LongArray = LongArray(0),
    val binsPerFrame: Int = 0,
    val sampleRate: Int = 16000,
) {
    /** Last time minus first time; 0 below two frames. */
    val durationMs: Long
        get() = if (timesMs.size < 2) 0L else timesMs.last() - timesMs.first()
}
