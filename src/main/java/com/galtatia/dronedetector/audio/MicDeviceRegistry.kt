/*
 * Asks the system audio service for current input devices on every call, nothing cached, and
 * either converts them all to MicDevice values or returns the raw platform object for one id.
 */
package com.galtatia.dronedetector.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

object MicDeviceRegistry {
    fun list(context: Context): List<MicDevice> {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getDevices(AudioManager.GET_DEVICES_INPUTS).map { d: AudioDeviceInfo ->
            MicDevice(
                id = d.id,
                productName = d.productName?.toString().orEmpty().ifBlank { "Device ${d.id}" },
                type = d.type,
                sampleRates = d.sampleRates?.toList() ?: emptyList(),
                channelCounts = d.channelCounts?.toList() ?: emptyList()
            )
        }
    }

    /**
     * Returns null when no current input has that id.
     */
    fun find(context: Context, id: Int): AudioDeviceInfo? {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.id == id }
    }
}
