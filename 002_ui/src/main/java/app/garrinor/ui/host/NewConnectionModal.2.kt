package app.garrinor.ui.host

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import app.garrinor.shared.host.Host
import app.garrinor.shared.vault.Credential
import app.garrinor.ui.connection.ConnectionTestController
import app.garrinor.ui.connection.ContainerBrowseController
import app.garrinor.ui.design.ModalTextField
import app.garrinor.ui.identity.CredentialManagerController

// State accessors for the tag-focus, submitting and tag-draft values, the host and credential
// lookups, and the form field composables with their change handlers.

private fun readTagFocused(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing through MutableState makes composables that read this value recompose.
 */
private fun writeTagFocused(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun writeSubmitting(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readTagDraft(state: MutableState<String>): String = state.value

private fun writeTagDraft(state: MutableState<String>, v: String) {
    state.value = v
}

/**
 * onDispose runs tester.close when this effect leaves composition or its keys change, so the test
 * controller does not stay open after the modal is gone.
 */
private fun testerDisposeEffect(tester: ConnectionTestController, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose(tester::close)

/**
 * Same pattern for the browse controller: without onDispose its close would never run when the
 * modal leaves composition.
 */
private fun browserDisposeEffect(browser: ContainerBrowseController, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose(browser::close)

/**
 * If several hosts share an id, the first in list order wins; returns null for an empty list or no
 * match.
 */
private fun findHost(allHosts: List<Host>, id: String): Host? = allHosts.firstOrNull { it.id == id }

/**
 * With no credential controller this returns null without calling find; a null id is still passed
 * through to find.
 */
private fun findCredential(credentials: CredentialManagerController?, id: String?): Credential? = credentials?.find(id)

private fun setFormName(s: NewConnectionFormState, v: String) {
    s.name = v
}

@Composable
private fun nameField(s: NewConnectionFormState, namePlaceholder: String) {
    ModalTextField(
        value = s.name,
        onValueChange = { v -> setFormName(s, v) },
        placeholder = namePlaceholder,
        // No leading icon for the Name field.
    )
}

@Composable
private fun protocolSection(s: NewConnectionFormState, protocols: List<String>) {
    ProtocolPicker(s, protocols)
}

private fun setFormAddress(s: NewConnectionFormState, v: String) {
    s.address = v
}

@Composable
private fun addressField(serial: Boolean, s: NewConnectionFormState) {
    // Serial connections pick a device instead of typing a network address.
    if (serial) {
        SerialDeviceField(s)
    } else {
        ModalTextField(
            value = s.address,
            onValueChange = { v -> setFormAddress(s, v) },
            placeholder = "192.168.1.45 or example.com",
            leadingIcon = "dns",
        )
    }
}

private fun setFormPort(s: NewConnectionFormState, v: String) {
    s.port = v
}

@Composable
private fun portField(s: NewConnectionFormState, serial: Boolean) {
    // Serial has no network port; the field holds the line baud rate instead.
    ModalTextField(
        value = s.port,
        onValueChange = { v -> setFormPort(s, v) },
        placeholder = if (serial) "9600" else "22",
        keyboardType = KeyboardType.Number,
        // Locked when the chosen protocol has a well-known default port.
        readOnly = s.isDefaultPort(),
    )
}

private fun setFormUsername(s: NewConnectionFormState, v: String) {
    s.username = v
}

@Composable
private fun usernameField(s: NewConnectionFormState) {
    ModalTextField(
        value = s.username,
        onValueChange = { v -> setFormUsername(s, v) },
        placeholder = "root or username",
        leadingIcon = "person",
    )
}

@Composable
private fun authPicker(s: NewConnectionFormState) {
    AuthPicker(s)
}

@Composable
private fun authPickerNoKeyInstall(s: NewConnectionFormState) {
    // Same picker, but automatic key install is explicitly turned off.
    AuthPicker(s, autoInstallKey = false)
}

private fun setFormUsernameValue(s: NewConnectionFormState, v: String) { s.username = v }
