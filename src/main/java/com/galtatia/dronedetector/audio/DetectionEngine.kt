/*
 * Runs a microphone detection session: a coroutine collects PCM chunks from AudioCapture, writes
 * each to a rolling PCM history and feeds it to a DroneSpectrumDetector. Whenever a frame comes
 * out, its harmonic score is blended with an optional YAMNet score, checked against a threshold
 * with a hold time, used to fire the alerter and published through a StateFlow. Normalized spectra
 * go into a spectrogram ring stamped with milliseconds since session start. stop() ends collection
 * but keeps the scope; release() also closes the classifier and cancels the scope, so later
 * launches never run. Snapshot methods read back recent audio.
 */
package com.galtatia.dronedetector.audio

import android.content.Context
import android.util.Log
import com.galtatia.dronedetector.dsp.DroneSpectrumDetector
import com.galtatia.dronedetector.dsp.FrameResult
import com.galtatia.dronedetector.ml.YamnetClassifier
import com.galtatia.dronedetector.signal.Alerter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Orchestrates audio capture, FFT-based detection and (optional) ML scoring.
 */
class DetectionEngine(
    private val context: Context,
    private val alerter: Alerter,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; Default runs frame
     * processing off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val capture = AudioCapture(context, sampleRate = SAMPLE_RATE, chunkSize = CHUNK)

    /**
     * Volatile because the UI may replace it while the capture coroutine reads it. fMin and fMax
     * are read only in start(), so they apply from the next session; threshold, weights and hold
     * are read on every frame.
     */
    @Volatile var config: DetectionConfig = DetectionConfig()

    val pcmRing = PcmRingBuffer(SAMPLE_RATE, seconds = HISTORY_SEC)
    val spectrogramRing = SpectrogramRing(SPECTROGRAM_FRAMES, SPEC_BINS)

    private val _state = MutableStateFlow(DetectionState())
    val state: StateFlow<DetectionState> = _state.asStateFlow()

    private var yamnet: YamnetClassifier? = null
    /**
     * Stays empty unless a classifier with a positive requiredBufferSize loads; runMlIfReady
     * returns 0 while empty.
     */
    private var mlBuffer: FloatArray = FloatArray(0)
    private var mlFilled = 0
    private var lastMlAtMs = 0L
    private var mlEveryMs = 500L

    private var captureJob: Job? = null
    @Volatile private var sessionStartMs: Long = 0L
    /**
     * 0 means the score is not currently above threshold; otherwise it holds the time of the first
     * frame of the current above-threshold run.
     */
    private var lastAboveAtMs = 0L

    fun getSessionStartMs(): Long = sessionStartMs

    fun start(preferredDeviceId: Int?) {
        // A second start while running is ignored; the classifier is loaded once and reused across
        // sessions.
        if (captureJob?.isActive == true) return
        sessionStartMs = System.currentTimeMillis()
        if (yamnet == null) {
            yamnet = YamnetClassifier.tryLoad(context).also {
                if (it != null && it.requiredBufferSize > 0) {
                    mlBuffer = FloatArray(it.requiredBufferSize)
                }
            }
        }

        val det = DroneSpectrumDetector(
            sampleRate = SAMPLE_RATE,
            fftSize = FFT_SIZE,
            fMin = config.fMin,
            fMax = config.fMax,
        )

        _state.value = _state.value.copy(
            isRunning = true,
            sampleRate = SAMPLE_RATE,
            mlAvailable = yamnet != null,
            mlMode = yamnet?.mode ?: "-",
            mlLoadError = yamnet?.lastError,
            errorMsg = null,
        )

        captureJob = scope.launch {
            try {
                // Chunks for which pushPcm returns null are kept in pcmRing but skip scoring and
                // the ML buffer.
                capture.start(preferredDeviceId).collect { chunk ->
                    pcmRing.write(chunk)
                    val frame = det.pushPcm(chunk) ?: return@collect
                    handleFrame(frame, chunk)
                }
            } catch (c: CancellationException) {
                // stop() cancels the job: that is no capture error.
                throw c
            } catch (t: Throwable) {
                Log.e(TAG, "Capture error", t)
                // The flow ends on error and isRunning goes false; nothing retries.
                _state.value = _state.value.copy(isRunning = false, errorMsg = t.message ?: t.javaClass.simpleName)
            }
        }
    }

    internal fun handleFrame(frame: FrameResult, rawChunk: ShortArray) {
        val mlScore = runMlIfReady(rawChunk)
        val fft = frame.harmonicScore
        // ML is blended only when a model is loaded and enabled, though runMlIfReady runs either
        // way. Example: mlWeight 0.3, fft 0.6, ml 0.9 gives 0.7*0.6 + 0.3*0.9 = 0.69.
        val combined = if (yamnet != null && config.useMl) {
            (1.0 - config.mlWeight) * fft + config.mlWeight * mlScore
        } else fft

        val aboveThreshold = combined >= config.threshold
        val now = System.currentTimeMillis()
        if (aboveThreshold) {
            if (lastAboveAtMs == 0L) lastAboveAtMs = now
        } else {
            lastAboveAtMs = 0L
        }
        // Any frame below threshold restarts the hold. Example: first frame above at 1000 ms with
        // a 750 ms hold alerts from 1750 ms on, and trigger() is called on every frame after that
        // while the score stays above.
        val alertNow = aboveThreshold && (now - lastAboveAtMs) >= config.triggerHoldMs

        if (alertNow) {
            alerter.trigger()
        }

        val spectrum = FloatArray(minOf(SPEC_BINS, frame.magnitude.size))
        // Starting at 1e-9 avoids division by zero, so a silent frame yields all zeros; the
        // largest bin otherwise becomes 1.
        var maxV = 1e-9
        for (i in spectrum.indices) maxV = maxOf(maxV, frame.magnitude[i].toDouble())
        for (i in spectrum.indices) spectrum[i] = (frame.magnitude[i].toDouble() / maxV).toFloat()
        spectrogramRing.push(spectrum, System.currentTimeMillis() - sessionStartMs)

        _state.value = _state.value.copy(
            rms = frame.rms,
            peakHz = frame.peakFreqHz,
            bpfHz = frame.bpf,
            fftScore = fft,
            mlScore = mlScore,
            combinedScore = combined,
            isDroneDetected = alertNow,
            spectrum = spectrum,
        )
    }

    /**
     * Between classifications the previously published mlScore is returned, and a failed classify
     * gives 0. Example: with an 8000-sample buffer, the first 4096 chunk fills 4096. The next
     * chunk adds 3904, fills the buffer, classifies, keeps 4000 and appends its last 192, leaving
     * 4192.
     */
    private fun runMlIfReady(chunk: ShortArray): Double {
        val y = yamnet ?: return 0.0
        if (mlBuffer.isEmpty()) return 0.0

        var lastScore = _state.value.mlScore
        // Append int16 → float normalized to [-1,1].
        var idx = 0
        while (idx < chunk.size) {
            val space = mlBuffer.size - mlFilled
            val take = minOf(space, chunk.size - idx)
            for (i in 0 until take) {
                // Dividing by 32768 maps int16 -32768..32767 onto [-1, 1).
                mlBuffer[mlFilled + i] = chunk[idx + i].toFloat() / 32768f
            }
            mlFilled += take
            idx += take

            if (mlFilled == mlBuffer.size) {
                val now = System.currentTimeMillis()
                // Classification runs at most once per mlEveryMs; full buffers in between are only
                // shifted.
                if (now - lastMlAtMs >= mlEveryMs) {
                    lastMlAtMs = now
                    lastScore = try {
                        y.classify(mlBuffer).toDouble()
                    } catch (t: Throwable) {
                        Log.w(TAG, "ML classify failed", t)
                        0.0
                    }
                }
                // Shift buffer (50% overlap) for continuous rolling window.
                val keep = mlBuffer.size / 2
                System.arraycopy(mlBuffer, keep, mlBuffer, 0, keep)
                mlFilled = keep
            }
        }
        return lastScore
    }

    fun stop() {
        // Safe to call when idle; state is reset even if nothing was running.
        captureJob?.cancel()
        captureJob = null
        capture.stop()
        // Clears isDroneDetected so a stopped engine never reports an active alert.
        _state.value = _state.value.copy(isRunning = false, isDroneDetected = false)
    }

    fun release() {
        stop()
        yamnet?.close()
        yamnet = null
        scope.cancel()
    }

    fun snapshotLastPcm(seconds: Double): ShortArray {
        // Example: 2.5 s gives 40000 samples; a ring holding fewer returns a shorter copy.
        val n = (SAMPLE_RATE * seconds).toInt().coerceAtLeast(1)
        val out = ShortArray(n)
        val got = pcmRing.copyLast(n, out)
        return if (got == n) out else out.copyOf(got)
    }

    fun snapshotPcmRangeMs(fromMs: Long, toMs: Long): ShortArray {
        val sr = SAMPLE_RATE.toLong()
        // 16 samples per millisecond: 1500..4000 ms becomes 24000..64000, n = 40000. A negative
        // start clamps to 0, and the end is never before the start.
        val a = (fromMs * sr / 1000L).coerceAtLeast(0L)
        val b = (toMs * sr / 1000L).coerceAtLeast(a)
        // Capped at the ring's span, HISTORY_SEC (30 s, 480000 samples).
        val n = (b - a).toInt().coerceAtMost(SAMPLE_RATE * HISTORY_SEC)
        if (n <= 0) return ShortArray(0)
        val out = ShortArray(n)
        val got = pcmRing.copyRange(a, b, out)
        return if (got == n) out else out.copyOf(got)
    }

    companion object {
        private const val TAG = "DetectionEngine"
        const val SAMPLE_RATE = 16_000
        const val FFT_SIZE = 4096
        /**
         * Equal to FFT_SIZE; each chunk is 256 ms at 16 kHz.
         */
        const val CHUNK = 4096
        const val HISTORY_SEC = 30
        const val SPECTROGRAM_FRAMES = 480
        const val SPEC_BINS = 512
    }
}
