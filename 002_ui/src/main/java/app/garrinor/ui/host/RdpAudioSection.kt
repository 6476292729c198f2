/*
 * Renders the audio part of the new-connection form from a NewConnectionFormState, reading and
 * writing its rdpAudioOutput flag and rdpAudioDeviceId directly. Output devices come from the
 * LocalAudioOutputs composition local, and the form's toggle state decides both whether they are
 * read and whether the device picker is shown. Changes flow back only through assignments to the
 * form fields, which trigger recomposition.
 */
package app.garrinor.ui.host

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrinor.ui.app.LocalAudioOutputs
import app.garrinor.ui.design.DropdownField
import app.garrinor.ui.design.Toggle
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_audio_device_default
import app.garrinor.ui.generated.resources.conn_audio_output_device
import app.garrinor.ui.generated.resources.conn_audio_redirect
import app.garrinor.ui.generated.resources.conn_audio_redirect_desc
import app.garrinor.ui.theme.Garrinor

import java.util.Locale

import org.jetbrains.compose.resources.stringResource

/**
 * RDP audio form section: the redirect toggle plus its device dropdown,
 * revealed only while the toggle is on. Output devices are only enumerated
 * while redirection is enabled.
 */
@Composable
internal fun RdpAudioSection(form: NewConnectionFormState) {
    // The provider may be null, in which case the device list is empty and the dropdown offers
    // only Default plus any saved id.
    val audioOutputs = LocalAudioOutputs.current
    // Keyed on the provider and the flag, so devices() runs again when the toggle flips or the
    // provider changes, not on every recomposition.
    val devices = remember(audioOutputs, form.rdpAudioOutput) {
        if (form.rdpAudioOutput) audioOutputs?.devices() ?: emptyList() else emptyList()
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Txt(
                    stringResource(Res.string.conn_audio_redirect),
                    color = Garrinor.colors.text,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                )
                Txt(
                    stringResource(Res.string.conn_audio_redirect_desc),
                    modifier = Modifier.padding(top = 3.dp),
                    color = Garrinor.colors.dim,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
            }
            // onChange ignores the value it receives and inverts the form field, so the toggle
            // shows whatever state the form holds.
            Toggle(
                checked = form.rdpAudioOutput,
                onChange = { form.rdpAudioOutput = !form.rdpAudioOutput },
                modifier = Modifier.align(Alignment.CenterVertically),
                contentDescription = stringResource(Res.string.conn_audio_redirect),
            )
        }

        // Turning redirection off only hides the picker; rdpAudioDeviceId keeps its value and
        // reappears when the toggle is turned back on.
        if (form.rdpAudioOutput) {
            Box(Modifier.size(12.dp))
            // Locale.ROOT keeps the uppercasing independent of the device locale, so letters such
            // as i are not case-mapped by locale-specific rules.
            Txt(
                stringResource(Res.string.conn_audio_output_device).uppercase(Locale.ROOT),
                modifier = Modifier.padding(bottom = 5.dp),
                color = Garrinor.colors.faint,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.6.sp,
            )
            val defaultLabel = stringResource(Res.string.conn_audio_device_default)
            val selected = form.rdpAudioDeviceId
            // Offer "" (Default) first, then the enumerated devices, plus the
            // saved id so a stored choice stays in the list even when no
            // enumerated device matches it.
            val options = (listOf("") + devices.map { it.id } + selected).distinct()
            // Labels resolve as "" to the Default text, a matching device id to its name, and an
            // unmatched saved id to the raw id itself.
            DropdownField(
                selected = selected,
                options = options,
                labelFor = { id ->
                    if (id == "") defaultLabel else devices.firstOrNull { it.id == id }?.name ?: id
                },
                onSelect = { form.rdpAudioDeviceId = it },
            )
        }
    }
}
