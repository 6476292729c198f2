package app.garrinor.ui.runbook

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.garrinor.shared.runbook.Runbook
import app.garrinor.shared.runbook.RunbookScript
import app.garrinor.shared.runbook.RunbookStep
import app.garrinor.shared.runbook.RunbookTransferDirection
import app.garrinor.shared.runbook.VaultRunbookRunStore
import app.garrinor.shared.terminal.TerminalStepMark
import app.garrinor.shared.vault.Vault
import app.garrinor.ui.snippet.fillVaultPlaceholders
import app.garrinor.ui.snippet.vaultSecret

private const val MILLIS_PER_MINUTE = 60_000L

/** Молчание шага дольше двух минут — повод предупредить, что он мог зависнуть. */
private const val SILENT_STEP_MS = 2 * MILLIS_PER_MINUTE

/** How often a running step's mark, output and the user's decisions are looked at. */
private const val POLL_MS = 50L

/** Переводит ошибку передачи в причину сбоя шага. */
private fun failureOf(error: Throwable): RunbookStepFailure =
    if (error is NoSftpChannelException) {
        RunbookStepFailure.NoSftpChannel
    } else {
        // Uses the class name when there is no message, or an empty string if the class has no
        // simple name.
        RunbookStepFailure.Transfer(error.message ?: error::class.simpleName.orEmpty())
    }

/** A transfer step ran on a target whose transport has no SFTP channel. */
class NoSftpChannelException : IllegalStateException("no SFTP channel")

/** What the user decided at a step that waits for them. */
private enum class StepDecision { CONFIRM, SKIP, COMPLETE, STOP }

/** How one step ended. */
private enum class StepEnd { OK, FAILED, SKIPPED, STOPPED, LOST }

/**
 * The tail sent after a step's command: prints [token] and the command's exit status in an OSC 133
 * sequence, which the screen does not draw. The token goes out in two halves, so the echoed command
 * line never holds it whole and only the printed mark can match.
 */
private fun stepMark(token: String): String {
    val half = token.length / 2
    return "; printf '\\033]133;D;%s%s;%s\\007' ${token.take(half)} ${token.drop(half)} \$?"
}

/**
 * Plays runbooks, one run at a time, on the terminal a [RunbookTarget] stands for. A start is
 * first offered as [pending] for the start dialog; the run then sends each step, waits for its
 * mark, pauses at write steps for a confirm and at interactive steps for the user, and keeps its
 * record in [history] once it settles. `${{vault:NAME}}` placeholders are filled from [vault].
 */
@Stable
class RunbookRunner(
    private val scope: CoroutineScope,
    private val vault: Vault? = null,
    private val history: VaultRunbookRunStore? = null,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** A start waiting for the user's go in the start dialog. */
    var pending: RunbookStartRequest? by mutableStateOf(null)
        private set

    /** The current run, going or settled, until [close]. */
    var run: RunbookSessionRun? by mutableStateOf(null)
        private set

    /** The runbook of [run]. */
    var runbook: Runbook? by mutableStateOf(null)
        private set

    /** A step's command or transfer is out and has not come back yet. */
    var stepInFlight: Boolean by mutableStateOf(false)
        private set

    val phase: RunbookPhase? get() = run?.phase

    val hadFailures: Boolean get() = run?.hadFailures == true

    /** A run is going: running or paused for a confirm. */
    val active: Boolean get() = phase == RunbookPhase.RUNNING || phase == RunbookPhase.AWAITING_CONFIRM

    private var job: Job? = null
    private val decisions = Channel<StepDecision>(Channel.CONFLATED)
    // Kept apart from the decisions, so a stop is never drained away between two steps.
    @Volatile
    private var stopRequested = false

    /** The run in session [sessionId], if the current run is there. */
    fun runIn(sessionId: String): RunbookSessionRun? = run?.takeIf { it.sessionId == sessionId }

    /** Offers [runbook] to start on [target]; ignored while a run is going. */
    fun requestStart(runbook: Runbook, target: RunbookTarget, recording: Boolean) {
        if (active) return
        pending = RunbookStartRequest(runbook, scriptOf(runbook), target, recording)
    }

    /** Starts the [pending] run, unless its script names vault entries that are missing. */
    fun start() {
        val request = pending ?: return
        if (active || request.script.missing.isNotEmpty()) return
        pending = null
        job?.cancel()
        val started = RunbookSessionRun(request.target, request.script.steps)
        run = started
        runbook = request.runbook
        stopRequested = false
        job = scope.launch { play(started, request) }
    }

    /** Drops the [pending] start. */
    fun cancelStart() {
        pending = null
    }

    /** Runs the write step the run is paused on. */
    fun confirmStep() = decide(StepDecision.CONFIRM, RunbookStepStatus.AWAITING_CONFIRM)

    /** Passes over the step the run is paused on. */
    fun skipStep() = decide(StepDecision.SKIP, RunbookStepStatus.AWAITING_CONFIRM, RunbookStepStatus.AWAITING_COMPLETE)

    /** Marks the interactive step the run waits on as done. */
    fun completeStep() = decide(StepDecision.COMPLETE, RunbookStepStatus.AWAITING_COMPLETE)

    /** Ends the run: the step in hand is left stopped, and what is left is not run. */
    fun stop() {
        if (!active) return
        stopRequested = true
        decisions.trySend(StepDecision.STOP)
    }

    /** Drops the pending start and the run; a run still going ends as stopped. */
    fun close() {
        pending = null
        job?.cancel()
        job = null
        run = null
        runbook = null
    }

    // A decision counts only at a step that waits for it, so a stray click never carries over to
    // the next step.
    private fun decide(decision: StepDecision, vararg at: RunbookStepStatus) {
        val current = run?.let { it.steps.getOrNull(it.currentIndex) } ?: return
        if (current.status in at) decisions.trySend(decision)
    }

    private fun scriptOf(runbook: Runbook): RunbookScript {
        val secrets = LinkedHashSet<String>()
        val missing = LinkedHashSet<String>()
        val steps = runbook.steps.map { step ->
            if (step !is RunbookStep.Command) return@map step
            val filled = fillVaultPlaceholders(step.command) { name -> vault?.let { vaultSecret(it, name) } }
            secrets += filled.secrets
            missing += filled.missing
            step.copy(command = filled.text)
        }
        return RunbookScript(steps, secrets.toList(), missing.toList())
    }

    private suspend fun play(run: RunbookSessionRun, request: RunbookStartRequest) {
        val startedAt = now()
        // A cancelled run (closed, or the vault locking) ends as stopped.
        var phase = RunbookPhase.STOPPED
        try {
            phase = playSteps(run, request)
        } finally {
            withContext(NonCancellable) { settle(run, request.runbook.id, startedAt, phase) }
        }
    }

    private suspend fun playSteps(run: RunbookSessionRun, request: RunbookStartRequest): RunbookPhase {
        val policy = request.runbook.policy
        for (state in run.steps) {
            if (stopRequested) return RunbookPhase.STOPPED
            run.currentIndex = state.index
            if (state.step.write && policy.confirmWrites) {
                drainDecisions()
                state.status = RunbookStepStatus.AWAITING_CONFIRM
                run.phase = RunbookPhase.AWAITING_CONFIRM
                val decision = decisions.receive()
                run.phase = RunbookPhase.RUNNING
                if (decision == StepDecision.STOP || stopRequested) return RunbookPhase.STOPPED
                if (decision == StepDecision.SKIP) {
                    state.status = RunbookStepStatus.SKIPPED
                    continue
                }
            }
            if (!run.target.isLive()) return RunbookPhase.FAILED
            state.status = RunbookStepStatus.RUNNING
            val end = when (val step = state.step) {
                is RunbookStep.Command -> runCommand(run.target, state, step, request.script.secrets)
                is RunbookStep.Transfer -> runTransfer(run.target, state, step)
            }
            when (end) {
                StepEnd.OK -> state.status = RunbookStepStatus.SUCCEEDED
                StepEnd.SKIPPED -> state.status = RunbookStepStatus.SKIPPED
                StepEnd.STOPPED -> return RunbookPhase.STOPPED
                StepEnd.LOST -> return RunbookPhase.FAILED
                StepEnd.FAILED -> {
                    state.status = RunbookStepStatus.FAILED
                    run.hadFailures = true
                    if (policy.stopOnFailure) return RunbookPhase.FAILED
                }
            }
        }
        return RunbookPhase.DONE
    }

    private suspend fun runCommand(
        target: RunbookTarget,
        state: RunbookStepState,
        step: RunbookStep.Command,
        secrets: List<String>,
    ): StepEnd {
        val token = "rb" + UUID.randomUUID().toString().replace("-", "").take(16)
        val mark = stepMark(token)
        drainDecisions()
        target.expectStep(token, listOf(mark))
        target.send(step.command + mark + "\r", secrets)
        if (step.interactive) state.status = RunbookStepStatus.AWAITING_COMPLETE
        stepInFlight = true
        try {
            var returned = false
            var seen = target.outputVersion()
            var quietSince = now()
            while (true) {
                if (!returned) {
                    when (val taken = target.takeMark(token)) {
                        is TerminalStepMark.Returned -> {
                            state.exitCode = taken.exitCode
                            returned = true
                            stepInFlight = false
                            if (!step.interactive) return if (taken.exitCode == 0) StepEnd.OK else StepEnd.FAILED
                        }
                        // The terminal no longer knows the token: the step can't be followed.
                        TerminalStepMark.Unknown -> return StepEnd.FAILED
                        TerminalStepMark.Pending -> Unit
                    }
                }
                if (stopRequested) return StepEnd.STOPPED
                when (decisions.tryReceive().getOrNull()) {
                    StepDecision.SKIP -> return StepEnd.SKIPPED
                    // An interactive step the user calls done still fails on a non-zero exit.
                    StepDecision.COMPLETE -> return if ((state.exitCode ?: 0) == 0) StepEnd.OK else StepEnd.FAILED
                    else -> Unit
                }
                if (!target.isLive()) return StepEnd.LOST
                val version = target.outputVersion()
                if (version != seen) {
                    seen = version
                    quietSince = now()
                    state.stalled = false
                } else if (!returned && now() - quietSince > SILENT_STEP_MS) {
                    state.stalled = true
                }
                delay(POLL_MS)
            }
        } finally {
            stepInFlight = false
            state.stalled = false
        }
    }

    private suspend fun runTransfer(target: RunbookTarget, state: RunbookStepState, step: RunbookStep.Transfer): StepEnd {
        stepInFlight = true
        return try {
            val open = target.openSftp ?: throw NoSftpChannelException()
            val sftp = open()
            // The client is the connection's own; the connection closes it.
            when (step.direction) {
                RunbookTransferDirection.UPLOAD -> sftp.upload(step.localPath, step.remotePath) { _, _ -> }
                RunbookTransferDirection.DOWNLOAD -> sftp.download(step.remotePath, step.localPath) { _, _ -> }
            }
            StepEnd.OK
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.failure = failureOf(e)
            StepEnd.FAILED
        } finally {
            stepInFlight = false
        }
    }

    private fun drainDecisions() {
        while (decisions.tryReceive().isSuccess) Unit
    }

    // Steps left unfinished are stopped (the one in hand) or not run (the rest); the record goes to
    // the history.
    private fun settle(run: RunbookSessionRun, runbookId: String, startedAt: Long, phase: RunbookPhase) {
        for (state in run.steps) {
            state.status = when (state.status) {
                RunbookStepStatus.PENDING -> RunbookStepStatus.SKIPPED
                RunbookStepStatus.RUNNING, RunbookStepStatus.AWAITING_CONFIRM, RunbookStepStatus.AWAITING_COMPLETE ->
                    RunbookStepStatus.STOPPED
                else -> state.status
            }
        }
        // Kept before the phase moves, so a view that reads the history on the change finds it.
        val record = run.runRecord(UUID.randomUUID().toString(), runbookId, startedAt, now() - startedAt, phase)
        runCatching { history?.append(record) }
        run.phase = phase
    }
}
