/*
 * Exposes microphone choice, detection settings, engine state and a polled spectrogram to the UI
 * as StateFlows. It forwards start, stop and save actions to the shared engine, alerter and
 * dataset recorder held by the application object. refreshMics keeps the selected microphone id
 * valid, and that id is read when the engine starts and when a save records its source device. A
 * save takes its PCM snapshot on the calling thread, then builds metadata and writes files in a
 * background coroutine. It hands a SaveResult to the callback on the main thread.
 */
package com.galtatia.dronedetector.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galtatia.dronedetector.App
import com.galtatia.dronedetector.audio.DetectionConfig
import com.galtatia.dronedetector.audio.DetectionEngine
import com.galtatia.dronedetector.audio.DetectionService
import com.galtatia.dronedetector.audio.DetectionState
import com.galtatia.dronedetector.audio.MicDevice
import com.galtatia.dronedetector.audio.MicDeviceRegistry
import com.galtatia.dronedetector.dataset.DatasetRecorder
import com.galtatia.dronedetector.dataset.SampleMetadata
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The Application must be the App subclass; otherwise this cast throws ClassCastException
     * before any flow is built.
     */
    private val container = app as App

    private val _mics = MutableStateFlow<List<MicDevice>>(emptyList())
    val mics: StateFlow<List<MicDevice>> = _mics.asStateFlow()

    private val _selectedMicId = MutableStateFlow<Int?>(null)
    val selectedMicId: StateFlow<Int?> = _selectedMicId.asStateFlow()

    /**
     * Seeded from the engine's current config so the UI starts in sync; updateConfig keeps both
     * sides equal afterwards.
     */
    private val _config = MutableStateFlow(container.engine.config)
    val config: StateFlow<DetectionConfig> = _config.asStateFlow()

    val state: StateFlow<DetectionState> = container.engine.state

    // Spectrogram snapshot for the UI; refreshed every 250 ms by polling the ring.
    private val _spectrogram = MutableStateFlow(SpectrogramSnapshot())
    val spectrogram: StateFlow<SpectrogramSnapshot> = _spectrogram.asStateFlow()

    init {
        refreshMics()
        viewModelScope.launch(Dispatchers.Default) {
            // Loops until viewModelScope is cancelled when the view model is cleared; delay is
            // where cancellation takes effect.
            while (true) {
                val ring = container.engine.spectrogramRing
                val (frames, times) = ring.snapshot()
                // The ring's frames come from the engine's PCM, at its sample rate.
                _spectrogram.value = SpectrogramSnapshot(
                    frames,
                    times,
                    ring.binsPerFrame,
                    DetectionEngine.SAMPLE_RATE
                )
                delay(250)
            }
        }
    }

    val datasetPath: String get() = container.dataset.rootPath()
    val dataset: DatasetRecorder get() = container.dataset
    /** Session start of the engine; spectrogram times and PCM ranges count from it. */
    val sessionStartMs: Long get() = container.engine.getSessionStartMs()

    fun refreshMics() {
        val list = MicDeviceRegistry.list(getApplication())
        _mics.value = list
        // If the previously-selected device vanished, clear the selection
        // so a stale id isn't opened.
        val current = _selectedMicId.value
        if (current != null && list.none { it.id == current }) {
            _selectedMicId.value = null
        }
        // With nothing selected, prefer a USB device, else the first one.
        if (_selectedMicId.value == null) {
            // With devices 3 (built-in) and 7 (USB), 7 is chosen; an empty list leaves the
            // selection null.
            _selectedMicId.value = (list.firstOrNull { it.isUsb } ?: list.firstOrNull())?.id
        }
    }

    fun selectMic(id: Int) { _selectedMicId.value = id }

    fun updateConfig(c: DetectionConfig) {
        // Both the UI flow and the engine are updated; setting only the engine would leave config
        // observers stale.
        _config.value = c
        container.engine.config = c
    }

    fun toggleSound(on: Boolean) { container.alerter.setSoundEnabled(on) }
    fun toggleVibrate(on: Boolean) { container.alerter.setVibrateEnabled(on) }

    fun start() {
        DetectionService.start(getApplication())
        // The service starts before the engine, and a null id is passed as is when no microphone
        // is listed.
        container.engine.start(_selectedMicId.value)
    }

    fun stop() {
        // Reverse of start: the engine stops before its service.
        container.engine.stop()
        DetectionService.stop(getApplication())
    }

    fun saveLastSeconds(
        seconds: Double,
        label: String,
        comment: String,
        freqMin: Double? = null,
        freqMax: Double? = null,
        onDone: (SaveResult) -> Unit
    ) {
        // The snapshot is taken here on the caller's thread, before the background save begins.
        val pcm = container.engine.snapshotLastPcm(seconds)
        saveInternal(pcm, label, comment, freqMin, freqMax, onDone)
    }

    fun saveRangeMs(
        fromMs: Long,
        toMs: Long,
        label: String,
        comment: String,
        freqMin: Double? = null,
        freqMax: Double? = null,
        onDone: (SaveResult) -> Unit
    ) {
        val pcm = container.engine.snapshotPcmRangeMs(fromMs, toMs)
        saveInternal(pcm, label, comment, freqMin, freqMax, onDone)
    }

    private fun saveInternal(
        pcm: ShortArray,
        label: String,
        comment: String,
        freqMin: Double?,
        freqMax: Double?,
        onDone: (SaveResult) -> Unit
    ) {
        // An empty snapshot reports failure with error "empty" at once, on the calling thread,
        // without launching a coroutine.
        if (pcm.isEmpty()) {
            onDone(SaveResult(false, null, null, "empty"))
            return
        }
        viewModelScope.launch(Dispatchers.Default) {
            val result = try {
                // Null when the selected id is null or no longer listed; the product name and type
                // label in the metadata are then null.
                val source = _mics.value.firstOrNull { it.id == _selectedMicId.value }
                // The formatter is pinned to UTC so the literal trailing Z in the timestamp is
                // accurate.
                val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .format(Date())
                // The PCM is the engine's, at 16000 samples per second: 48000 samples gives 3.0 s.
                val meta = SampleMetadata(
                    label,
                    comment,
                    DetectionEngine.SAMPLE_RATE,
                    pcm.size / DetectionEngine.SAMPLE_RATE.toDouble(),
                    freqMin,
                    freqMax,
                    source?.productName,
                    source?.let { getApplication<App>().getString(it.typeLabel) },
                    iso,
                    Build.MODEL ?: "unknown"
                )
                val (wav, json) = container.dataset.save(pcm, meta)
                val intent = container.dataset.buildShareIntent(wav, json)
                SaveResult(true, wav.name, intent, null)
            } catch (t: Throwable) {
                // Any throwable from metadata, dataset writes or share intent building becomes a
                // failed result; a message-less one falls back to its class name.
                SaveResult(false, null, null, t.message ?: t.javaClass.simpleName)
            }
            // Background saves hand the result to the callback on the main thread.
            withContext(Dispatchers.Main) { onDone(result) }
        }
    }

    override fun onCleared() { super.onCleared() }
}
