/*
 * Shared Compose pieces for the phone screens: the palette colours, the header bar, the help and
 * label dialogs, the microphone picker, and rows for a metric, a slider and a switch. All but
 * LabelDialog hold no state of their own. They take current values from the caller and report taps
 * and edits through callbacks, so a slider or switch moves only once the caller recomposes it with
 * the new value. LabelDialog keeps its two text fields in remembered state and hands them out only
 * on Save.
 */
package com.galtatia.dronedetector.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galtatia.dronedetector.BuildConfig
import com.galtatia.dronedetector.R
import com.galtatia.dronedetector.audio.MicDevice

/** Screen background, card and accent colours, from the palette the views draw with. */
val BG = Color(0xFF050810)
val CARD = Color(0xFF3A506B)
/**
 * Accent for titles, the selected radio button, slider thumb and track, and the refresh button
 * text.
 */
val ACCENT = Color(0xFF6FFFE9)

/** Phone top bar: logo, title, subtitle and version. */
@Composable
fun HeaderRow() {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description leaves the logo unannounced by accessibility services.
        Image(painterResource(R.drawable.galtatia_logo), null, Modifier.size(40.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title column all the spare width, which pushes the version text to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.title_main), color = ACCENT, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.subtitle_main), color = Color(0xFFB7C0D8), fontSize = 13.sp)
        }
        // The version string resource is formatted with BuildConfig.VERSION_NAME as its argument.
        Text(stringResource(R.string.version_label, BuildConfig.VERSION_NAME), color = Color(0xFFB7C0D8), fontSize = 12.sp)
    }
}

/**
 * Both an outside tap and the Close button call the same onDismiss; the dialog goes away only when
 * the caller stops composing it.
 */
@Composable
fun HelpDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.help_title)) },
        text = { Text(stringResource(R.string.help_text)) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.help_close)) } },
    )
}

/** Input devices by product name and type; tap selects, the selected one is marked. */
@Composable
fun MicSelector(mics: List<MicDevice>, selectedId: Int?, onSelect: (Int) -> Unit, onRefresh: () -> Unit) {
    Column {
        // With an empty list the warning shows, and the refresh button below still lets the user
        // ask again.
        if (mics.isEmpty()) Text("Микрофоны не найдены", color = Color(0xFFFFB74D))
        for (mic in mics) {
            // The whole row is a tap target, and the radio button calls the same onSelect, so
            // tapping an already selected microphone reports its id again.
            Row(
                Modifier.fillMaxWidth().clickable { onSelect(mic.id) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = mic.id == selectedId,
                    onClick = { onSelect(mic.id) },
                    colors = RadioButtonDefaults.colors(selectedColor = ACCENT),
                )
                // typeLabel is a string resource id, resolved here next to the device's product
                // name.
                Text("${mic.productName} · ${stringResource(mic.typeLabel)}", color = Color.White)
            }
        }
        TextButton(onClick = onRefresh) { Text("Обновить список", color = ACCENT) }
    }
}

@Composable
fun MetricRow(label: String, value: String) {
    // SpaceBetween puts the label at the left edge and the value at the right.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color(0xFFB7C0D8))
        Text(value, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun SliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Column {
        // Two decimals, e.g. 0.654 shows as "0.65"; String.format uses the default locale, so the
        // separator may be a comma.
        MetricRow(label, "%.2f".format(value))
        // The slider is controlled: onChange reports the dragged value, but the thumb moves only
        // once the caller passes that value back in.
        Slider(
            value = value,
            onValueChange = onChange,
            valueRange = range,
            colors = SliderDefaults.colors(thumbColor = ACCENT, activeTrackColor = ACCENT),
        )
    }
}

@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color.White)
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = Color(0xFF5BC0BE)))
    }
}

/** Label and comment for a clip; the label starts at [lastLabel]. */
@Composable
fun LabelDialog(lastLabel: String, onCancel: () -> Unit, onConfirm: (String, String) -> Unit) {
    // remember without keys reads lastLabel only on first composition, so a later change of
    // lastLabel while the dialog is open does not reset the field.
    var label by remember { mutableStateOf(lastLabel) }
    var comment by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(stringResource(R.string.label_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The label field is single-line and has no floating label. Its text goes to
                // onConfirm as typed, even when blank.
                OutlinedTextField(label, { label = it }, singleLine = true)
                // The comment field is not single-line, so it can take several lines.
                OutlinedTextField(comment, { comment = it }, label = { Text(stringResource(R.string.label_comment)) })
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(label, comment) }) { Text(stringResource(R.string.label_save)) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.label_cancel)) } },
    )
}
