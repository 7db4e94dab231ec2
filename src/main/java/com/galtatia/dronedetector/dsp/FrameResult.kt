/*
 * Immutable per-frame spectrum summary that the detector returns from pushPcm.
 */
package com.galtatia.dronedetector.dsp

class FrameResult(
    val magnitude:     DoubleArray,
    val peakFreqHz:    Double,
    val bpf:           Double,
    val harmonicScore: Double,
    val rms:           Double,
    val sampleRate:    Int
)
