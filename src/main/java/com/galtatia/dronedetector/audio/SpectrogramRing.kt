/*
 * Stores the latest capacity spectrum frames with timestamps in a circular array, overwriting the
 * oldest, and hands out copies ordered oldest to newest under one lock.
 */
package com.galtatia.dronedetector.audio

class SpectrogramRing(val capacity: Int, val binsPerFrame: Int) {
    private val frames = Array(capacity) { FloatArray(binsPerFrame) }
    private val times = LongArray(capacity)
    private var head = 0
    private var filled = 0
    private val lock = Any()

    fun push(spectrum: FloatArray, timeMs: Long) {
        // Longer spectra throw IllegalArgumentException; shorter ones are zero-padded so a reused
        // slot keeps no bins from an older frame.
        require(spectrum.size <= binsPerFrame)
        synchronized(lock) {
            val dst = frames[head]
            System.arraycopy(spectrum, 0, dst, 0, spectrum.size)
            if (spectrum.size < binsPerFrame) {
                for (i in spectrum.size until binsPerFrame) dst[i] = 0f
            }
            times[head] = timeMs
            head = (head + 1) % capacity
            filled = minOf(capacity, filled + 1)
        }
    }

    /**
     * Returns fresh arrays, so callers may keep them after later pushes.
     */
    fun snapshot(): Pair<Array<FloatArray>, LongArray> {
        synchronized(lock) {
            val outFrames = Array(filled) { FloatArray(binsPerFrame) }
            val outTimes = LongArray(filled)
            // With capacity 4, head 1 and filled 4, reading starts at slot 1 and wraps through 2,
            // 3 and 0.
            var p = (head - filled + capacity) % capacity
            for (i in 0 until filled) {
                System.arraycopy(frames[p], 0, outFrames[i], 0, binsPerFrame)
                outTimes[i] = times[p]
                p = (p + 1) % capacity
            }
            return outFrames to outTimes
        }
    }

    fun size(): Int = synchronized(lock) { filled }
}
