/*
 * Renders the RDP image quality picker for a connection form: a dropdown over all RdpImageQuality
 * entries, a dimmed description of the current choice, then a fainter fixed note. The dropdown
 * writes the pick straight into form.rdpQuality, and the description reads that same field. Two
 * private helpers map each preset to its string resource.
 */
package app.garrinor.ui.host

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.stringResource

import app.garrinor.shared.rdp.RdpImageQuality
import app.garrinor.ui.design.DropdownField
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_image_quality_high_desc
import app.garrinor.ui.generated.resources.conn_image_quality_low_desc
import app.garrinor.ui.generated.resources.conn_image_quality_medium_desc
import app.garrinor.ui.generated.resources.conn_image_quality_note
import app.garrinor.ui.generated.resources.vnc_quality_high
import app.garrinor.ui.generated.resources.vnc_quality_low
import app.garrinor.ui.generated.resources.vnc_quality_medium
import app.garrinor.ui.theme.Garrinor

/**
 * «Качество» RDP-соединения: выбор пресета [RdpImageQuality], описание
 * выбранного пресета и общее примечание под ним.
 */
@Composable
fun RdpQualitySection(form: NewConnectionFormState) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Options are listed in enum declaration order. The selection is stored only through
        // form.rdpQuality; the field keeps no state of its own.
        DropdownField(
            selected = form.rdpQuality,
            options = RdpImageQuality.entries,
            labelFor = { qualityLabel(it) },
            onSelect = { form.rdpQuality = it },
        )
        // Описание выбранного пресета.
        Txt(
            text = qualityDescription(form.rdpQuality),
            modifier = Modifier.padding(top = 6.dp),
            color = Garrinor.colors.dim,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
        // Общее примечание к выбору качества.
        Txt(
            text = stringResource(Res.string.conn_image_quality_note),
            modifier = Modifier.padding(top = 3.dp),
            color = Garrinor.colors.faint,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

/**
 * The helper is composable because stringResource can only be called during composition, so it
 * cannot be used from plain code.
 */
@Composable
/** Название пресета для [DropdownField]. */
private fun qualityLabel(quality: RdpImageQuality): String = stringResource(
    when (quality) {
        // The labels reuse the VNC quality strings. Because this when is used as a value, adding a
        // new RdpImageQuality entry breaks compilation until it is mapped here.
        RdpImageQuality.Low -> Res.string.vnc_quality_low
        RdpImageQuality.Medium -> Res.string.vnc_quality_medium
        RdpImageQuality.High -> Res.string.vnc_quality_high
    },
)

@Composable
/** Плейн-текст под пресетом с его описанием. */
private fun qualityDescription(quality: RdpImageQuality): String = stringResource(
    when (quality) {
        // Each preset maps to its own description resource. Like the labels, a new enum entry must
        // be added here to compile.
        RdpImageQuality.Low -> Res.string.conn_image_quality_low_desc
        RdpImageQuality.Medium -> Res.string.conn_image_quality_medium_desc
        RdpImageQuality.High -> Res.string.conn_image_quality_high_desc
    },
)
