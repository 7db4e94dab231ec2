/*
 * Unit tests for the signal path under Robolectric: FFT and Hann window, the harmonic drone
 * detector, the alerter's switches, ML blending, recovery from a failing microphone and the PCM
 * ring buffer. The engine tests feed the shadowed AudioRecord through feedMic or a custom source.
 * Capture runs off the test thread, so they poll the engine's state with waitFor. tearDown stops
 * the engine and clears the source, so no capture carries into the next test.
 */
package com.galtatia.dronedetector

import android.os.Vibrator
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtatia.dronedetector.audio.PcmRingBuffer
import com.galtatia.dronedetector.dsp.DroneSpectrumDetector
import com.galtatia.dronedetector.dsp.Fft
import com.galtatia.dronedetector.ml.YamnetClassifier
import kotlin.math.PI
import kotlin.math.cos
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(AndroidJUnit4::class)
class EngineTest {
    @After
    fun tearDown() {
        app.engine.stop()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun fftPutsAToneInItsBinAndHannEndsAtZero() {
        // Ten cycles in 64 samples land in bin 10 of the 33 bins (64 / 2 + 1). A height of 32,
        // which is 64 / 2 for a unit cosine, shows the spectrum is neither windowed nor scaled by
        // 1 / N.
        val mag = Fft.magnitudeSpectrum(DoubleArray(64) { cos(2 * PI * 10 * it / 64) })
        assertEquals(33, mag.size)
        assertEquals(10, mag.indices.maxByOrNull { mag[it] })
        assertEquals(32.0, mag[10], 1e-9)
        // Both ends at 0 and the middle sample, index 4 of 9, at 1 fit the symmetric form that
        // divides by N - 1.
        val w = Fft.hann(9)
        assertEquals(0.0, w.first(), 1e-12)
        assertEquals(0.0, w.last(), 1e-12)
        assertEquals(1.0, w[4], 1e-12)
    }

    @Test
    fun detectorScoresARotorHighAndNoiseLow() {
        // 4096 samples are enough for pushPcm to return a result here, and the bpf estimate must
        // come within 4 Hz of the 120 Hz fundamental.
        val rotor = DroneSpectrumDetector().pushPcm(harmonicPcm(120.0, 4096))!!
        assertTrue(rotor.harmonicScore > 0.5)
        assertEquals(120.0, rotor.bpf, 4.0)
        assertTrue(rotor.peakFreqHz in 80.0..780.0)
        val rnd = Random(1)
        // Seed 1 makes the noise the same on every run.
        val noise = DroneSpectrumDetector().pushPcm(ShortArray(4096) { rnd.nextInt(-8000, 8000).toShort() })!!
        assertTrue(noise.harmonicScore < 0.3)
    }

    @Test
    fun alerterBeepsAndVibratesOnlyWhileEachIsOn() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        app.alerter.trigger()
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertTrue(vibrator.isVibrating)
        ShadowToneGenerator.reset()
        app.alerter.setSoundEnabled(false)
        app.alerter.setVibrateEnabled(false)
        // Cancelling the first trigger's vibration lets the next check prove that the second
        // trigger did not start one.
        app.getSystemService(Vibrator::class.java)!!.cancel()
        app.alerter.trigger()
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        assertFalse(vibrator.isVibrating)
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 10 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun mlScoreIsBlendedIntoTheCombinedScoreWhileUseMlIsOn() {
        grantMic()
        // A constant signal drives the test model's drone logit up.
        feedMic(ShortArray(4096) { 8192 })
        app.engine.start(null)
        waitFor { app.engine.state.value.mlScore > 0.9 }
        var st = app.engine.state.value
        assertTrue(st.mlAvailable)
        assertEquals("raw", st.mlMode)
        val w = app.engine.config.mlWeight
        // The combined score is a linear blend: with weight 0.3, fft 0.2 and ml 1.0 it is 0.7 ×
        // 0.2 + 0.3 × 1.0 = 0.44.
        assertEquals((1 - w) * st.fftScore + w * st.mlScore, st.combinedScore, 1e-9)
        // The running engine reads a config set from outside, so turning ML off takes effect
        // without a restart.
        app.engine.config = app.engine.config.copy(useMl = false)
        waitFor { app.engine.state.value.combinedScore == app.engine.state.value.fftScore }
        st = app.engine.state.value
        assertEquals(st.fftScore, st.combinedScore, 0.0)
    }

    @Test
    fun aMicReadErrorStopsTheEngineWithItsMessageAndAllowsARestart() {
        grantMic()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int =
                throw IllegalStateException("mic unavailable")
        })
        app.engine.start(null)
        // The read exception stops the engine by itself, and its message becomes errorMsg.
        waitFor { !app.engine.state.value.isRunning }
        assertEquals("mic unavailable", app.engine.state.value.errorMsg)
        feedMic(harmonicPcm(120.0, 4096))
        app.engine.start(null)
        // rms rising above 0 shows that the new source's samples reach the engine; the restart
        // must also have cleared the old errorMsg.
        waitFor { app.engine.state.value.rms > 0 }
        assertTrue(app.engine.state.value.isRunning)
        assertNull(app.engine.state.value.errorMsg)
    }

    @Test
    fun logitsAreSoftmaxedAndProbabilitiesAreNot() {
        val ml = YamnetClassifier.tryLoad(app)!!
        // Logits 0.4, 0, 0 all lie in 0..1: taken as probabilities.
        assertEquals(0.4f, ml.classify(FloatArray(64) { 0.01f }), 1e-4f)
        // Logits 10, 0, 0: softmaxed, so the drone label gets e^10 / (e^10 + 2).
        assertEquals(0.99991f, ml.classify(FloatArray(64) { 0.25f }), 1e-4f)
    }

    @Test
    fun pcmRingKeepsTheNewestSamplesAcrossTheWrap() {
        // Ranges are end-exclusive sample indices counted from the first write, so after 25
        // writes, 18 until 25 is still held.
        val ring = PcmRingBuffer(10, 1)
        ring.write(ShortArray(25) { it.toShort() })
        val last = ShortArray(3)
        assertEquals(3, ring.copyLast(3, last))
        assertArrayEquals(shortArrayOf(22, 23, 24), last)
        val range = ShortArray(7)
        assertEquals(7, ring.copyRange(18, 25, range))
        assertArrayEquals(ShortArray(7) { (18 + it).toShort() }, range)
        // Samples 0..14 were overwritten.
        assertEquals(0, ring.copyRange(0, 15, ShortArray(15)))
    }
}
