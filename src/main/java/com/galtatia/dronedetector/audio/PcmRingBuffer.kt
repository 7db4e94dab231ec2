/*
 * Keeps the newest 16-bit PCM samples in a fixed circular array, overwriting the oldest once full,
 * and counts every sample written so readers can address audio by absolute position. One lock
 * guards head, filled and the count.
 */
package com.galtatia.dronedetector.audio

class PcmRingBuffer(val sampleRate: Int, seconds: Int) {
    val capacity = sampleRate * seconds
    private val data = ShortArray(capacity)
    private var head = 0
    private var filled = 0
    private val lock = Any()

    @Volatile
    var totalSamples: Long = 0
        private set

    fun write(src: ShortArray, offset: Int = 0, len: Int = src.size) {
        synchronized(lock) {
            var remaining = len
            var srcPos = offset
            while (remaining > 0) {
                // Copies up to the array end, then wraps; with capacity 10, head 8 and len 5 it
                // takes 2 then 3, leaving head at 3.
                val take = minOf(capacity - head, remaining)
                System.arraycopy(src, srcPos, data, head, take)
                head = (head + take) % capacity
                srcPos += take
                remaining -= take
            }
            // filled stops at capacity while totalSamples keeps growing, so totalSamples minus
            // filled is the absolute position of the oldest stored sample.
            filled = minOf(capacity, filled + len)
            totalSamples += len
        }
    }

    /**
     * Copies the newest min(n, filled) samples, oldest first, and returns that count; out must
     * hold that many.
     */
    fun copyLast(n: Int, out: ShortArray): Int {
        synchronized(lock) {
            val count = minOf(n, filled)
            var start = (head - count + capacity) % capacity
            var outPos = 0
            var remaining = count
            while (remaining > 0) {
                val take = minOf(capacity - start, remaining)
                System.arraycopy(data, start, out, outPos, take)
                start = (start + take) % capacity
                outPos += take
                remaining -= take
            }
            return count
        }
    }

    /**
     * Copies absolute positions fromTotal up to toTotal, clipped to stored audio and out's size;
     * returns zero when the range is gone or not yet written.
     */
    fun copyRange(fromTotal: Long, toTotal: Long, out: ShortArray): Int {
        synchronized(lock) {
            val end = minOf(toTotal, totalSamples)
            val oldestAvailable = totalSamples - filled
            val start = maxOf(fromTotal, oldestAvailable)
            if (start >= end) return 0

            val count = (end - start).toInt().coerceAtMost(out.size)
            // head marks absolute position totalSamples; with capacity 10, head 3, total 23, start
            // 15 this gives -5, corrected to 5.
            var readPos = ((head - (totalSamples - start)) % capacity).toInt()
            if (readPos < 0) readPos += capacity
            var outPos = 0
            var remaining = count
            while (remaining > 0) {
                val take = minOf(capacity - readPos, remaining)
                System.arraycopy(data, readPos, out, outPos, take)
                readPos = (readPos + take) % capacity
                outPos += take
                remaining -= take
            }
            return count
        }
    }
}
