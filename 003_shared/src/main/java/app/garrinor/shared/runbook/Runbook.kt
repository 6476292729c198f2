/*
 * Defines the runbook data kept in storage and the script that a run sends. Runbook and its steps
 * are kotlinx-serializable, with command and transfer as the type names that a stored step is read
 * back by. Fields with defaults let a record that lacks them still decode. RunbookScript is not
 * serializable, since it carries the filled-in secret values.
 */
package app.garrinor.shared.runbook

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A saved runbook: an ordered list of [steps] run on one terminal. [group] files it under a
 * category of the palette; [policy] says when the run pauses and whether a failure ends it.
 */
@Serializable
data class Runbook(
    val id: String,
    val label: String,
    val description: String = "",
    val steps: List<RunbookStep> = emptyList(),
    val tags: List<String> = emptyList(),
    val policy: RunbookPolicy = RunbookPolicy(),
    val group: String? = null,
) {
    /**
     * KIND keeps runbooks apart from other records in the same store, such as run history under
     * its own kind.
     */
    companion object {
        /** The record kind runbooks are stored under. */
        const val KIND = "runbook"
    }
}

/** One step of a runbook. */
@Serializable
sealed interface RunbookStep {
    /** What the step is for, as the author put it; may be blank. */
    val title: String

    /** Whether the step changes the host, so a policy that confirms writes pauses before it. */
    val write: Boolean

    /**
     * A shell command typed into the terminal. An [interactive] one needs the user at the
     * terminal, so the run waits for them to mark it done.
     */
    @Serializable
    @SerialName("command")
    data class Command(
        val command: String,
        override val title: String = "",
        override val write: Boolean = false,
        val interactive: Boolean = false,
    ) : RunbookStep

    /** A file copied over the session's SFTP channel; an upload counts as a write. */
    @Serializable
    @SerialName("transfer")
    data class Transfer(
        val direction: RunbookTransferDirection,
        val localPath: String,
        val remotePath: String,
        override val title: String = "",
    ) : RunbookStep {
        /**
         * This is a getter, not a constructor property, so it is neither stored nor settable. An
         * upload is always a write step and a download never is, which decides whether
         * confirmWrites pauses before the step.
         */
        override val write: Boolean get() = direction == RunbookTransferDirection.UPLOAD
    }
}

/** Which way a transfer step copies. */
@Serializable
enum class RunbookTransferDirection { UPLOAD, DOWNLOAD }

/** When a run pauses and how it takes a failed step. */
@Serializable
data class RunbookPolicy(
    /** Pause before each write step until the user confirms it. */
    val confirmWrites: Boolean = true,
    /** End the run at the first failed step; otherwise go on and end done with failures. */
    val stopOnFailure: Boolean = true,
)

/**
 * A runbook's steps as they will be sent: `${{vault:NAME}}` placeholders filled in from the vault.
 * [secrets] are the filled-in values, masked wherever the run is shown or kept; [missing] are the
 * names no vault entry answered, which keep the run from starting.
 */
data class RunbookScript(
    val steps: List<RunbookStep>,
    val secrets: List<String> = emptyList(),
    val missing: List<String> = emptyList(),
)
