/*
 * Records mono 16-bit PCM on its own thread and hands out the chunks as a Flow. start checks the
 * permission and the running flag, builds an AudioRecord, optionally routes it to a chosen input,
 * then starts a thread that copies each read into a buffered channel. stop clears the flag and
 * waits briefly for that thread.
 */
package com.galtatia.dronedetector.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

class AudioCapture(
    private val context: Context,
    val sampleRate: Int = 16_000,
    val chunkSize: Int = 4096
) {
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)

    fun start(preferredDeviceId: Int?): Flow<ShortArray> {
        require(ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            "RECORD_AUDIO permission is not granted"
        }
        // Only one start may run at a time; the flag is reset by stop(), when init fails or when
        // the capture thread fails.
        check(running.compareAndSet(false, true)) { "Already running" }

        // The size is in bytes and is at least two bytes per sample of one chunk, so at least 8192
        // with the defaults; the recorder then gets twice that.
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(chunkSize * 2)

        val rec = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(minBuf * 2)
            .build()

        // A missing device only logs a warning, and capture goes on with the default input.
        if (preferredDeviceId != null) {
            val dev = MicDeviceRegistry.find(context, preferredDeviceId)
            if (dev != null) {
                rec.preferredDevice = dev
                Log.i(
                    TAG,
                    "setPreferredDevice(${preferredDeviceId}) type=${dev.type} routed=${rec.routedDevice?.id}"
                )
            } else {
                Log.w(TAG, "Preferred device $preferredDeviceId not found, falling back to default")
            }
        }

        // The recorder is released here because it is not yet stored in record.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            running.set(false)
            rec.release()
            throw IllegalStateException("AudioRecord init failed")
        }

        val channel = Channel<ShortArray>(Channel.BUFFERED)
        record = rec
        // Capture loop: reads PCM chunks until stopped, then releases the recorder and closes the channel.
        thread = Thread({
            try {
                rec.startRecording()
                val buf = ShortArray(chunkSize)
                while (running.get()) {
                    // Negative error codes are only logged, so the loop keeps reading while
                    // running is set.
                    val n = rec.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
                    if (n > 0) {
                        // The buffer is reused, so each chunk is copied and trimmed to n. trySend
                        // never blocks this thread, and if the channel is full the chunk is
                        // dropped.
                        channel.trySend(buf.copyOf(n))
                    } else if (n < 0) {
                        Log.w(TAG, "AudioRecord.read returned $n")
                    }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Capture thread error", t)
                // Frees the flag for a later start and ends the flow with the error, so the
                // collector sees it.
                running.set(false)
                channel.close(t)
            } finally {
                // stop() can throw, for example after startRecording failed; runCatching keeps
                // that from skipping release and close.
                runCatching { rec.stop() }
                rec.release()
                // Closing a channel that is already closed has no effect, so the error close above
                // stands.
                channel.close()
            }
        }, "AudioCapture").also {
            it.start()
        }

        return channel.receiveAsFlow()
    }

    fun stop() {
        running.set(false)
        // Waits at most 500 ms, and the thread can only end after its current blocking read
        // returns.
        thread?.join(500)
        thread = null
        record = null
    }

    companion object {
        private const val TAG = "AudioCapture"
    }
}
