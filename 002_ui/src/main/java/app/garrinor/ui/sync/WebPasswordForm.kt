package app.garrinor.ui.sync

/**
 * The set-password form's field state. A web password must be 8–256
 * characters and the two fields must agree.
 *
 * @property password first-entry field, as typed.
 * @property confirm confirmation field, as typed.
 */
internal data class WebPasswordForm(
    val password: String = "",
    val confirm: String = "",
) {
    /** True when a typed password is present but under the 8-character floor. */
    val tooShort: Boolean get() = password.isNotEmpty() && password.length < 8

    /** True when a typed password is over the 256-character cap. */
    val tooLong: Boolean get() = password.length > 256

    /** True when a confirmation is present and does not match the password. */
    val mismatch: Boolean get() = confirm.isNotEmpty() && password != confirm

    /** True when the form is submittable: an 8–256 char password that matches. */
    val canSubmit: Boolean get() = password.length in 8..256 && password == confirm
}
