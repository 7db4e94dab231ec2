package com.galtatia.dronedetector

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

val app: App get() = ApplicationProvider.getApplicationContext()

fun grantMic() = shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)

/** A rotor-like tone: [f0] and five harmonics, falling as 1/k. */
fun harmonicPcm(f0: Double, n: Int, amp: Double = 0.25): ShortArray = ShortArray(n) { i ->
    val t = i / 16000.0
    var v = 0.0
    for (k in 1..6) v += sin(2 * PI * k * f0 * t) / k
    (amp * v * 32767 / 2.5).toInt().toShort()
}

/** Feeds [pcm] in a loop to every AudioRecord, at about twice real time. */
fun feedMic(pcm: ShortArray) {
    var pos = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(size / 32L)
            for (i in 0 until size) { audioData[offset + i] = pcm[pos]; pos = (pos + 1) % pcm.size }
            return size
        }
    })
}
