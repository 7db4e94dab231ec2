/*
 * Builds the phone detector screen from MainViewModel's flows. The microphone list, the selected
 * microphone, the detection state and the config are collected as Compose state, so each new
 * emission recomposes the column. The buttons, sliders and switches do not change that state
 * themselves. They call vm directly or through small callback objects, which receive the State
 * holders and read the latest value when they run. The help flag and the sound and vibration
 * switch positions are kept only in this composable's remembered state.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtatia.dronedetector.R

/** Phone detector screen: what the tablet screen shows, in one scrolling column. */
@Composable
fun DetectorScreen(vm: MainViewModel) {
    val mics by vm.mics.collectAsState()
    val selectedMic by vm.selectedMicId.collectAsState()
    // Both the State holder and its delegated value are kept: the value drives this composition,
    // and the holder goes to the score provider and the change callbacks so they read .value at
    // call time.
    val stateHolder = vm.state.collectAsState()
    val state by stateHolder
    val cfgHolder = vm.config.collectAsState()
    val cfg by cfgHolder
    // Kept with remember, so these survive recomposition only. Sound and vibration start true,
    // matching Alerter, which also starts with both enabled.
    val soundOn = remember { mutableStateOf(true) }
    val vibrateOn = remember { mutableStateOf(true) }
    val showHelp = remember { mutableStateOf(false) }
    // The dialog is composed while the flag is true, and dismissing it clears the flag.
    if (showHelp.value) HelpDialog { showHelp.value = false }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
            Column(Modifier.padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.label_microphone), color = ACCENT, fontWeight = FontWeight.SemiBold)
                    TextButton(onClick = DetectorScreenShowHelpAction(showHelp)) { Text(stringResource(R.string.btn_help), color = ACCENT) }
                }
                MicSelector(mics, selectedMic, DetectorScreenSelectMicAction(vm), DetectorScreenRefreshMicsAction(vm))
            }
        }
        // Start and Stop replace each other according to state.isRunning.
        if (!state.isRunning) {
            Button(onClick = { vm.start() }, Modifier.fillMaxWidth().height(52.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5BC0BE))) {
                Text(stringResource(R.string.btn_start), fontWeight = FontWeight.Bold)
            }
        } else {
            OutlinedButton(onClick = { vm.stop() }, Modifier.fillMaxWidth().height(52.dp)) {
                Text(stringResource(R.string.btn_stop), fontWeight = FontWeight.Bold)
            }
        }
        // The status card turns red while a drone is detected, and uses CARD otherwise.
        Card(colors = CardDefaults.cardColors(containerColor = if (state.isDroneDetected) Color(0xFFFF1744) else CARD)) {
            Column(Modifier.padding(12.dp)) {
                Text(stringResource(R.string.label_status), color = ACCENT, fontWeight = FontWeight.SemiBold)
                // Detection is tested before running, so "detected" wins whenever both hold.
                val statusLabel = when {
                    state.isDroneDetected -> R.string.status_detected
                    state.isRunning -> R.string.status_listening
                    else -> R.string.status_idle
                }
                Text(stringResource(statusLabel), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                // The score is scaled to percent and truncated by toInt, e.g. 0.876 gives "87 %".
                MetricRow(stringResource(R.string.label_confidence), "${(100 * state.combinedScore).toInt()} %")
                // The progress is passed as a provider built on stateHolder, so the indicator
                // reads the current score when it asks rather than a value fixed at this
                // composition.
                LinearProgressIndicator(progress = DetectorScreenScoreProvider(stateHolder), modifier = Modifier.fillMaxWidth(), color = ACCENT)
                // "%.0f" rounds to whole hertz, e.g. 152.6 shows as "153 Hz".
                MetricRow(stringResource(R.string.label_peak_freq), "%.0f Hz".format(state.peakHz))
                MetricRow("BPF", "%.0f Hz".format(state.bpfHz))
                MetricRow(stringResource(R.string.label_rms), "%.4f".format(state.rms))
                MetricRow("FFT", "%.2f".format(state.fftScore))
                // The ML score row appears only when a model is available; otherwise a hint about
                // the model file is shown.
                if (state.mlAvailable) {
                    MetricRow("ML (${state.mlMode})", "%.2f".format(state.mlScore))
                } else {
                    Text("ML: модель не загружена. Положите yamnet.tflite в assets/", color = Color(0xFFFFB74D), fontSize = 13.sp)
                }
                // The warning line appears only when errorMsg is non-null.
                state.errorMsg?.let { Text("⚠ $it", color = Color(0xFFFFB74D)) }
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
            Column(Modifier.padding(12.dp)) {
                // The title gets the Nyquist frequency by integer division, e.g. 16000 gives 8000
                // and 11025 gives 5512.
                Text(stringResource(R.string.spectrum_title, state.sampleRate / 2), color = ACCENT, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(200.dp)) {
                    // The shaded band comes from the config (cfg), while the spectrum, sample rate
                    // and peak come from the detection state.
                    SpectrumView(spectrum = state.spectrum, sampleRate = state.sampleRate, fMin = cfg.fMin, fMax = cfg.fMax, peakHz = state.peakHz)
                }
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
            Column(Modifier.padding(12.dp)) {
                Text(stringResource(R.string.settings), color = ACCENT, fontWeight = FontWeight.SemiBold)
                // Slider ranges are: threshold 0.2–0.95, fMin 40–200 Hz and fMax 150–600 Hz.
                SliderRow(stringResource(R.string.threshold), cfg.threshold.toFloat(), 0.2f..0.95f, DetectorScreenThresholdChange(vm, cfgHolder))
                SliderRow(stringResource(R.string.freq_min), cfg.fMin.toFloat(), 40f..200f, DetectorScreenFMinChange(vm, cfgHolder))
                SliderRow(stringResource(R.string.freq_max), cfg.fMax.toFloat(), 150f..600f, DetectorScreenFMaxChange(vm, cfgHolder))
                // The switch shows on only if useMl is set and the model is available. With no
                // model it shows off, and a tap sends useMl = true.
                SwitchRow(stringResource(R.string.use_ml), cfg.useMl && state.mlAvailable, DetectorScreenUseMlChange(vm, cfgHolder))
                // The toggles receive the remembered flags along with vm, so the switch position
                // is whatever they write into those flags.
                SwitchRow(stringResource(R.string.signal_beep), soundOn.value, DetectorScreenSoundToggle(vm, soundOn))
                SwitchRow(stringResource(R.string.signal_vibrate), vibrateOn.value, DetectorScreenVibrateToggle(vm, vibrateOn))
            }
        }
        ContactEmailLink()
    }
}
