/*
 * Builds the exploration tab. It shows the current spectrogram snapshot in one of three renderers,
 * lets the 2D view report a rectangular selection, and converts that selection into a time and
 * frequency range. Each save button first records a PendingSave and then opens the label dialog.
 * On confirm, the dialog hands the request to the view model's save methods. A successful result
 * supplies the share intent used by the dataset card. Only the view mode survives configuration
 * changes; the selection, the pending save and the share intent use plain remember.
 */
package com.galtatia.dronedetector.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtatia.dronedetector.R

/**
 * Вкладка «Исследование».
 *
 * Показывает спектрограмму входа в одном из трёх режимов,
 * поддерживает выделение области рамкой на спектрограмме,
 * и сохранение в датасет с лейблом.
 */
@Composable
fun ExplorationScreen(vm: MainViewModel) {
    // The context is captured once so that the click lambdas and the save callback can show toasts
    // and start the share chooser.
    val ctx = LocalContext.current
    val st by vm.state.collectAsState()
    // Each new snapshot recomposes the screen. Because the selection is kept as fractions, its
    // reported milliseconds move with the latest snapshot rather than staying fixed to the one on
    // which it was drawn.
    val spec by vm.spectrogram.collectAsState()

    // Режим визуализации спектрограммы.
    var viewMode by rememberSaveable { mutableStateOf(0) }
    // Текущее выделение (null если не выбрано).
    var selection by remember { mutableStateOf<SpecSelection?>(null) }
    // Диалог-лейбл и ожидающее сохранение.
    var showLabelDialog by remember { mutableStateOf(false) }
    // Holds the save request between the button press and the dialog result. It is cleared on
    // cancel and on confirm, so a stale request cannot be reused.
    var pendingSave: PendingSave? by remember { mutableStateOf(null) }
    // Share intent of the last successful save.
    var lastShare by remember { mutableStateOf<Intent?>(null) }

    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Переключатель режима визуализации.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // The list order defines the mode indices: 0 is 2D, 1 is the 3D canvas and 2 is 3D GL.
            // The `when` below relies on the same numbering.
            val modes = listOf(
                stringResource(R.string.explore_2d),
                stringResource(R.string.explore_3d_canvas),
                stringResource(R.string.explore_3d_gl)
            )
            modes.forEachIndexed { idx, label ->
                SegmentedButton(
                    selected = viewMode == idx,
                    onClick = { viewMode = idx },
                    shape = SegmentedButtonDefaults.itemShape(index = idx, count = modes.size),
                    label = { Text(label) },
                )
            }
        }

        // Карточка спектрограммы.
        Card(
            colors = CardDefaults.cardColors(containerColor = CARD),
        ) {
            Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.explore_title),
                    color = ACCENT, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Box(
                    Modifier.fillMaxWidth().height(280.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Only mode 0 receives and updates the selection. Switching to a 3D mode keeps
                    // the last selection, so it can still be saved from there.
                    when (viewMode) {
                        0 -> SpectrogramView(
                            snapshot = spec,
                            onSelectionChange = { selection = it },
                            modifier = Modifier.fillMaxSize(),
                            selection = selection,
                        )
                        1 -> Spectrogram3DCanvas(
                            snapshot = spec,
                            modifier = Modifier.fillMaxSize(),
                        )
                        else -> Spectrogram3DGl(
                            snapshot = spec,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The hint follows the same split: the selection hint applies to the 2D view only,
                // and both 3D modes share one hint.
                Text(
                    if (viewMode == 0) stringResource(R.string.explore_hint)
                    else stringResource(R.string.gl_hint),
                    color = Color(0xFFB7C0D8), fontSize = 12.sp
                )
            }
        }

        // Информация о текущем выделении.
        Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
            Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.explore_selection),
                    color = ACCENT, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The selection card and the save-selection button compute the same ranges. If the
                // mapping changes, both places must be updated together.
                if (selection == null) {
                    Text(stringResource(R.string.explore_selection_none), color = Color.White)
                } else {
                    // `selection` is a delegated state property and cannot be smart-cast, hence
                    // the assertion right after the null check.
                    val sel = selection!!
                    // With no frames, the start falls back to 0 so that something can still be
                    // displayed. The save button instead refuses to act in this case.
                    val firstFrameMs = spec.timesMs.firstOrNull() ?: 0L
                    // A zero duration becomes 1 ms, so the products below stay non-negative and
                    // never collapse to a zero-width reading because of a zero multiplier.
                    val timeRange = spec.durationMs.coerceAtLeast(1L)
                    // Left and right are used as fractions of the snapshot duration. For example,
                    // with a first frame at 1000 ms, a duration of 4000 ms, left 0.25 and right
                    // 0.5, the range is 2000 to 3000 ms.
                    val tFromMs = firstFrameMs + (timeRange * sel.left).toLong()
                    val tToMs   = firstFrameMs + (timeRange * sel.right).toLong()
                    // The vertical axis is mapped linearly onto 0 to 3000 Hz, with the top of the
                    // view at the highest frequency.
                    val fMaxHz  = 3000.0
                    // Bottom gives the low edge because the y axis is inverted. For example,
                    // bottom 0.9 gives 300 Hz and top 0.5 gives 1500 Hz.
                    val fLoHz   = (1f - sel.bottom) * fMaxHz
                    val fHiHz   = (1f - sel.top)    * fMaxHz
                    Text(
                        "Время: $tFromMs — $tToMs мс (Δ=${tToMs - tFromMs} мс)",
                        color = Color.White
                    )
                    Text(
                        "Частота: ${"%.0f".format(fLoHz)} — ${"%.0f".format(fHiHz)} Гц",
                        color = Color.White
                    )
                }
            }
        }

        // Кнопки сохранения.
        Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
                   horizontalAlignment = Alignment.Start) {
                // Сохранить последние N сек
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every save button checks `isFull` first. When the dataset is full, it only
                    // toasts and returns, so no pending save is created and the dialog never
                    // opens.
                    OutlinedButton(
                        onClick = {
                            if (vm.dataset.isFull) { toast(ctx, "ДИСК ПЕРЕПОЛНЕН"); return@OutlinedButton }
                            pendingSave = PendingSave.LastSeconds(3.0)
                            showLabelDialog = true
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(R.string.explore_btn_last_3s)) }

                    // RANGE SNAPSHOT — сохранить интервал явно
                    OutlinedButton(
                        onClick = {
                            if (vm.dataset.isFull) { toast(ctx, "ДИСК ПЕРЕПОЛНЕН"); return@OutlinedButton }
                            val t = System.currentTimeMillis() - vm.sessionStartMs
                            pendingSave = PendingSave.RangeMs(
                                fromMs = t - 5_000L,
                                toMs   = t,
                                fLo    = vm.config.value.fMin,
                                fHi    = vm.config.value.fMax,
                            )
                            showLabelDialog = true
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text(stringResource(R.string.explore_btn_last_5s)) }
                }

                // Сохранить выделение из спектрограммы
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The selection is saved with the same conversion as the info card. The press
                    // is ignored when there is no selection or the snapshot has no frames.
                    Button(
                        onClick = {
                            if (vm.dataset.isFull) { toast(ctx, "ДИСК ПЕРЕПОЛНЕН"); return@Button }
                            val sel = selection ?: return@Button
                            val firstFrameMs = spec.timesMs.firstOrNull() ?: return@Button
                            val timeRange = spec.durationMs.coerceAtLeast(1L)
                            val tFromMs = firstFrameMs + (timeRange * sel.left).toLong()
                            val tToMs   = firstFrameMs + (timeRange * sel.right).toLong()
                            val fLoHz   = (1f - sel.bottom) * 3000.0
                            val fHiHz   = (1f - sel.top)    * 3000.0
                            pendingSave = PendingSave.RangeMs(
                                fromMs = tFromMs,
                                toMs   = tToMs,
                                fLo    = fLoHz,
                                fHi    = fHiHz,
                            )
                            showLabelDialog = true
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF5BC0BE)),
                    ) { Text(stringResource(R.string.explore_btn_save)) }

                    // Clearing affects only the selection. A request already waiting in the dialog
                    // keeps the ranges it captured.
                    OutlinedButton(
                        onClick = { selection = null },
                        modifier = Modifier.weight(0.6f),
                    ) { Text(stringResource(R.string.explore_btn_clear)) }
                }
            }
        }

        // Файлы датасета
        Card(colors = CardDefaults.cardColors(containerColor = CARD)) {
            Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.explore_dataset_files),
                    color = ACCENT, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(R.string.explore_dataset_path, vm.datasetPath),
                    color = Color(0xFFB7C0D8), fontSize = 11.sp
                )
                // The last successful save's intent is wrapped in a system chooser. The button
                // stays disabled until a save has succeeded in this composition.
                OutlinedButton(
                    onClick = { lastShare?.let { ctx.startActivity(Intent.createChooser(it, null)) } },
                    enabled = lastShare != null,
                ) { Text(stringResource(R.string.explore_btn_share)) }
            }
        }
    }

    // Диалог метки класса для сохранения
    if (showLabelDialog) {
        // The label field is always prefilled with "drone", regardless of what was entered last
        // time.
        LabelDialog(
            lastLabel = "drone",
            onCancel = { showLabelDialog = false; pendingSave = null },
            onConfirm = { label, comment ->
                showLabelDialog = false
                val ps = pendingSave
                pendingSave = null
                if (ps != null) {
                    // Every result is toasted via its string form. Only an ok result replaces the
                    // share intent, so a failed save leaves the previous one shareable.
                    val onDone: (SaveResult) -> Unit = { result ->
                        toast(ctx, result.toString())
                        if (result.ok) lastShare = result.shareIntent
                    }
                    when (ps) {
                        is PendingSave.LastSeconds -> vm.saveLastSeconds(
                            ps.seconds, label, comment, onDone = onDone
                        )
                        is PendingSave.RangeMs -> vm.saveRangeMs(
                            fromMs = ps.fromMs, toMs = ps.toMs,
                            label = label, comment = comment,
                            freqMin = ps.fLo, freqMax = ps.fHi,
                            onDone = onDone
                        )
                    }
                }
            }
        )
    }
}

/**
 * Shows a short toast for save results and for the full-dataset warning.
 */
private fun toast(ctx: Context, text: String) {
    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
}
