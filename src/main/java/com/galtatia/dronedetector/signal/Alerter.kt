package com.galtatia.dronedetector.signal

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Beep and vibration alert. Both start enabled, as the screens' switches do; trigger() is called
 * on every frame while a detection holds.
 */
class Alerter(context: Context) {
    private val tone = ToneGenerator(AudioManager.STREAM_ALARM, 80)
    private val vibrator: Vibrator? = context.getSystemService(Vibrator::class.java)

    @Volatile private var soundEnabled = true
    @Volatile private var vibrateEnabled = true

    fun setSoundEnabled(on: Boolean) { soundEnabled = on }
    fun setVibrateEnabled(on: Boolean) { vibrateEnabled = on }

    fun trigger() {
        if (soundEnabled) tone.startTone(ToneGenerator.TONE_PROP_BEEP, PULSE_MS)
        if (vibrateEnabled) {
            vibrator?.vibrate(VibrationEffect.createOneShot(PULSE_MS.toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    companion object {
        private const val PULSE_MS = 150
    }
}
