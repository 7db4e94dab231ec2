package com.galtatia.dronedetector.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Radix-2 FFT helpers for DroneSpectrumDetector. */
object Fft {
    /**
     * Symmetric Hann window: both ends are 0, the middle is 1.
     */
    fun hann(n: Int): DoubleArray =
        DoubleArray(n) { i -> if (n < 2) 1.0 else 0.5 - 0.5 * cos(2.0 * PI * i / (n - 1)) }

    /**
     * Magnitudes of the real FFT of [x] (size a power of two), bins 0..n/2; bin k is
     * k * sampleRate / n Hz.
     */
    fun magnitudeSpectrum(x: DoubleArray): DoubleArray {
        val n = x.size
        require(n > 0 && n and (n - 1) == 0) { "FFT size must be a power of two: $n" }
        val re = x.copyOf()
        val im = DoubleArray(n)
        // Bit-reversal permutation.
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) {
                val t = re[i]; re[i] = re[j]; re[j] = t
            }
        }
        // Butterflies.
        var len = 2
        while (len <= n) {
            val ang = -2.0 * PI / len
            val wRe = cos(ang)
            val wIm = sin(ang)
            for (start in 0 until n step len) {
                var cRe = 1.0
                var cIm = 0.0
                for (k in 0 until len / 2) {
                    val a = start + k
                    val b = a + len / 2
                    val tRe = re[b] * cRe - im[b] * cIm
                    val tIm = re[b] * cIm + im[b] * cRe
                    re[b] = re[a] - tRe; im[b] = im[a] - tIm
                    re[a] += tRe; im[a] += tIm
                    val nRe = cRe * wRe - cIm * wIm
                    cIm = cRe * wIm + cIm * wRe
                    cRe = nRe
                }
            }
            len = len shl 1
        }
        return DoubleArray(n / 2 + 1) { sqrt(re[it] * re[it] + im[it] * im[it]) }
    }
}
