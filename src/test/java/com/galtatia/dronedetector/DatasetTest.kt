/*
 * Checks that MainViewModel.saveLastSeconds refuses an empty audio ring. Once 4 s of a rotor tone
 * sit in the engine's PCM ring, it must write the newest 3 s as a 16 kHz WAV of 16-bit samples,
 * plus a JSON file with the same base name that holds the label, comment and duration.
 */
package com.galtatia.dronedetector

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galtatia.dronedetector.ui.MainViewModel
import com.galtatia.dronedetector.ui.SaveResult
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DatasetTest {
    @Test
    fun saveLastSecondsWritesAWavAndItsMetadata() {
        val vm = MainViewModel(app)
        var result: SaveResult? = null
        vm.saveLastSeconds(3.0, "drone", "над полем") { result = it }
        // Nothing idles the looper before this check, so the empty case must report before
        // saveLastSeconds returns.
        assertFalse(result!!.ok)
        assertEquals("empty", result!!.error)

        // 64000 samples are 4 s at 16 kHz, so the saved 3 s are the newest 48000, indices 16000
        // until 64000 of this array.
        val pcm = harmonicPcm(120.0, 16000 * 4)
        app.engine.pcmRing.write(pcm)
        result = null
        vm.saveLastSeconds(3.0, "drone", "над полем") { result = it }
        // A real save reports through the main looper, so the loop keeps running it until the
        // callback lands.
        while (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(result!!.ok)
        val wav = File(vm.datasetPath, result!!.wavName!!)
        val b = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // 44 header bytes plus 48000 samples at 2 bytes each: 96044.
        assertEquals(44 + 48000 * 2, b.capacity())
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
        // The RIFF size counts the 36 header bytes after it plus the 96000 data bytes.
        assertEquals(36 + 96000, b.getInt(4))
        assertEquals(16000, b.getInt(24))
        assertEquals(16, b.getShort(34).toInt())
        assertEquals(96000, b.getInt(40))
        b.position(44)
        val samples = ShortArray(48000).also { b.asShortBuffer().get(it) }
        assertArrayEquals(pcm.copyOfRange(16000, 64000), samples)

        val json = JSONObject(File(wav.path.removeSuffix(".wav") + ".json").readText())
        assertEquals("drone", json.getString("label"))
        assertEquals("над полем", json.getString("comment"))
        assertEquals(3.0, json.getDouble("durationSec"), 1e-9)
    }
}
