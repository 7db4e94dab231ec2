/*
 * Describes one audio input by id, product name, platform type code and supported rates and
 * channel counts, and derives a display label and a USB flag from the type.
 */
package com.galtatia.dronedetector.audio

import android.media.AudioDeviceInfo
import androidx.annotation.StringRes
import com.galtatia.dronedetector.R

data class MicDevice(
    val id: Int,
    val productName: String,
    val type: Int,
    val sampleRates: List<Int>,
    val channelCounts: List<Int>
) {
    /**
     * Yields a string resource id, not text; the three USB type codes share one label and any
     * other unlisted code gets the unknown label.
     */
    @get:StringRes
    val typeLabel: Int
        get() = when (type) {
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> R.string.mic_usb
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> R.string.mic_builtin
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> R.string.mic_wired
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> R.string.mic_bluetooth
            else -> R.string.mic_unknown
        }

    /**
     * Uses the same three USB codes as typeLabel, so both lists must be edited together to stay
     * consistent.
     */
    val isUsb: Boolean
        get() = type == AudioDeviceInfo.TYPE_USB_DEVICE ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            type == AudioDeviceInfo.TYPE_USB_ACCESSORY
}
