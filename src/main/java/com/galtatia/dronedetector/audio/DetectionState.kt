/*
 * Holds one immutable snapshot of detector output (level, peak and blade-pass frequencies, FFT, ML
 * and combined scores, spectrum, ML status and errors), with defaults describing a stopped
 * detector at 16000 Hz.
 */
package com.galtatia.dronedetector.audio

data class DetectionState(
    val isRunning: Boolean = false,
    val rms: Double = 0.0,
    val peakHz: Double = 0.0,
    val bpfHz: Double = 0.0,
    val fftScore: Double = 0.0,
    val mlScore: Double = 0.0,
    val combinedScore: Double = 0.0,
    val isDroneDetected: Boolean = false,
    val spectrum: FloatArray = FloatArray(0),
    val sampleRate: Int = 16000,
    val mlAvailable: Boolean = false,
    val mlMode: String = "-",
    val mlLoadError: String? = null,
    val errorMsg: String? = null
)
