package com.galtatia.dronedetector.dsp

import kotlin.math.max

/**
 *  Mic analyzer that looks for a rotor blade-pass frequency (BPF) and its harmonics.
 *
 *  Detector
 *  --------
 *   1. Sliding window with 50 % overlap: by default 4096 samples @ 16 kHz
 *      = 256 ms = ~4 Hz resolution.
 *   2. Hann window, then the magnitude spectrum via `Fft`.
 *   3. For every candidate f0 in [fMin, fMax] the magnitudes at k·f0
 *      (k = 1..maxHarmonics, each taking the max of ±1 bin) are averaged and
 *      divided by the mean magnitude of the search band.
 *   4. The best ratio is log-scaled (log 20 → 1.0) and clamped to 0..1.
 */
class DroneSpectrumDetector(
    val sampleRate:   Int    = 16_000,
    val fftSize:      Int    = 4_096,
    val fMin:         Double = 80.0,
    val fMax:         Double = 260.0,
    val maxHarmonics: Int    = 6
) {
    /** Pre-allocated rolling buffer. */
    private val window:   DoubleArray = Fft.hann(fftSize)
    /**
     * Holds the current window; after each analysis its second half moves to the front, so from
     * then on `filled` only drops back to fftSize/2.
     */
    private val buffer:   DoubleArray = DoubleArray(fftSize)
    private var filled:   Int = 0

    /**
     * Hz per bin, e.g. 16000 / 4096 ≈ 3.906 Hz.
     */
    val freqResolution: Double get() = sampleRate.toDouble() / fftSize

    /**
     * Process a chunk of 16-bit PCM, returning the latest frame's analysis (or null
     * if we haven't filled the window yet). Caller passes only new audio — overlap
     * is handled internally so we keep emitting frames at the FFT rate.
     */
    fun pushPcm(pcm: ShortArray): FrameResult? {
        var srcPos = 0
        var lastResult: FrameResult? = null
        while (srcPos < pcm.size) {
            // Bounded by room left in the window and input left, so one call can complete several
            // windows.
            val take = minOf(fftSize - filled, pcm.size - srcPos)
            // Convert + copy.
            for (i in 0 until take)
                // Scales 16-bit PCM to [-1, 1): -32768 → -1.0, 32767 → ~0.99997.
                buffer[filled + i] = (pcm[srcPos + i]) / 32_768.0
            filled += take
            srcPos += take
            if (filled == fftSize) {
                lastResult = analyze(buffer)
                // 50 % overlap: keep the second half as the new front half.
                val half = fftSize / 2
                System.arraycopy(buffer, half, buffer, 0, half)
                filled = half
            }
        }
        // Null if no window completed in this call; if several did, only the last is returned.
        return lastResult
    }

    /** Single-frame analysis. */
    private fun analyze(frame: DoubleArray): FrameResult {
        // RMS level
        var sumSq = 0.0
        for (v in frame) sumSq += v * v
        val rms = kotlin.math.sqrt(sumSq / frame.size)

        // Window + FFT
        val windowed = DoubleArray(fftSize)
        for (i in 0 until fftSize) windowed[i] = frame[i] * window[i]
        val mag = Fft.magnitudeSpectrum(windowed)

        val df = freqResolution
        // At least bin 2, keeping DC and the lowest bin out. Defaults: 80 / 3.906 → bin 20.
        val binMin = (fMin / df).toInt().coerceAtLeast(2)
        // Defaults: 260 / 3.906 → bin 66.
        val binMax = (fMax / df).toInt().coerceAtMost(mag.size - 1)

        // 1. Compute noise floor (mean mag in search band) for relative thresholding.
        var bgSum = 0.0
        var bgCnt = 0
        for (b in binMin..binMax) { bgSum += mag[b]; bgCnt++ }
        // The 1e-9 floor avoids dividing by zero on silence; max(1, bgCnt) covers an empty band.
        val bg = max(1e-9, bgSum / max(1, bgCnt))

        // 2. Harmonic sum search.
        var bestF0  = 0.0
        var bestScore = 0.0
        for (b0 in binMin..binMax) {
            val f0 = b0 * df
            var energy = 0.0
            var harmonics = 0
            for (k in 1..maxHarmonics) {
                // Harmonics past the spectrum end are skipped, e.g. b0 = 66, k = 6 → bin 396
                // (~1547 Hz).
                val bin = k * b0
                if (bin >= mag.size) break
                // evaluate ±1 bin and take the max
                val local = max(mag[bin], max(if (bin>0) mag[bin-1] else 0.0,
                                              if (bin+1<mag.size) mag[bin+1] else 0.0))
                energy += local
                harmonics++
            }
            // Averaging over the harmonics actually summed keeps scores comparable across f0; 1.0
            // means the harmonics match the band mean.
            val score = if (harmonics > 0) energy / (harmonics * bg) else 0.0
            // Strict > keeps the lowest f0 on ties; bestF0 stays 0.0 if nothing scores above 0.
            if (score > bestScore) { bestScore = score; bestF0 = f0 }
        }

        // 3. Strongest peak between fMin and 3·fMax.
        var peakBin = binMin; var peakM = 0.0
        // Defaults: 3 · 260 / 3.906 → bin 199 (~777 Hz).
        val peakMaxBin = (3 * fMax / df).toInt().coerceAtMost(mag.size - 1)
        for (b in binMin..peakMaxBin) {
            if (mag[b] > peakM) { peakM = mag[b]; peakBin = b }
        }

        // harmonicScore: score ≤ 1 → 0, ~4.47 → 0.5, ≥ 20 → 1.0.
        return FrameResult(
            magnitude      = mag,
            peakFreqHz     = peakBin * df,
            bpf            = bestF0,
            harmonicScore  = (kotlin.math.ln(bestScore.coerceAtLeast(1.0)) /
                              kotlin.math.ln(20.0)).coerceIn(0.0, 1.0),
            rms            = rms,
            sampleRate     = sampleRate
        )
    }

    /**
     * Old samples stay in the buffer but are overwritten before the next analysis.
     */
    fun reset() { filled = 0 }
}
