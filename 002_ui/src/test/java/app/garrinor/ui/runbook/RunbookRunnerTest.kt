/*
 * Drives RunbookRunner through a real local shell and checks the step statuses, exit codes, and
 * history records saved to an encrypted vault. Each test builds a runbook and starts it with play,
 * then polls the runner's phase or statuses until a pause, failure or end. Between polls it
 * confirms, skips, stops or closes the run. The runner's clock comes from a mutable field, so the
 * stall test can move time forward without waiting. Each test gets its own session and terminal,
 * and stop closes the session before cancelling the scope.
 */
package app.garrinor.ui.runbook

import app.garrinor.shared.runbook.Runbook
import app.garrinor.shared.runbook.RunbookPolicy
import app.garrinor.shared.runbook.RunbookRunOutcome
import app.garrinor.shared.runbook.RunbookStep
import app.garrinor.shared.runbook.RunbookTransferDirection
import app.garrinor.shared.runbook.VaultRunbookRunStore
import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.fastCrypto
import app.garrinor.shared.vault.putAs
import app.garrinor.ui.terminal.TerminalScreenState
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RunbookRunnerTest {
    @TempDir
    lateinit var dir: Path
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val session = ShellSession()
    private val terminal = TerminalScreenState(session, scope)
    /**
     * lazy is needed because dir is injected only after the instance is built.
     */
    private val vault by lazy { Vault(dir.resolve("vault.json"), fastCrypto).apply { create("pw".toCharArray()) } }
    /**
     * The field is volatile because the runner reads it through now from the scope's threads while
     * the test moves it forward.
     */
    @Volatile
    private var clock = 1_000L

    @AfterEach
    fun stop() {
        runBlocking { session.close() }
        scope.cancel()
    }

    /**
     * Polls every 20 ms. withTimeout throws after 10 s, and the closing assert reports the label.
     */
    private fun until(what: String, check: () -> Boolean) = runBlocking {
        withTimeout(10_000) { while (!check()) delay(20) }
        assertTrue(check(), what)
    }

    private fun target() = RunbookTarget(
        sessionId = "s1",
        send = terminal::sendUserInputGuarded,
        expectStep = terminal::expectStep,
        takeMark = terminal::takeMark,
        outputVersion = { terminal.outputVersion },
        label = "local",
        isLive = { terminal.isLive },
    )

    /**
     * Does what the start dialog does: requestStart prepares the run and start begins it.
     */
    private fun RunbookRunner.play(vararg steps: RunbookStep, policy: RunbookPolicy = RunbookPolicy()) {
        requestStart(Runbook("rb", "Deploy", steps = steps.toList(), policy = policy), target(), recording = false)
        start()
    }

    /**
     * This needs a run to exist: the !! throws once the run has been closed.
     */
    private val RunbookRunner.statuses get() = run!!.steps.map { it.status }

    @Test
    fun `a runbook pauses on its write step until confirmed, reports a failing exit code and is in the history after reopening`() {
        val history = VaultRunbookRunStore(vault)
        val runner = RunbookRunner(scope, vault, history)
        val written = dir.resolve("written")
        runner.play(
            RunbookStep.Command("echo one"),
            RunbookStep.Command("touch '$written'", write = true),
            RunbookStep.Command("sh -c 'exit 3'"),
        )
        until("paused on the write step") { runner.phase == RunbookPhase.AWAITING_CONFIRM }
        // The first step ran, the write step waits for confirmation, and the last step has not
        // begun.
        assertEquals(listOf(RunbookStepStatus.SUCCEEDED, RunbookStepStatus.AWAITING_CONFIRM, RunbookStepStatus.PENDING), runner.statuses)
        assertEquals(0, runner.run!!.steps[0].exitCode)
        assertFalse(Files.exists(written))

        runner.confirmStep()
        until("failed") { runner.phase == RunbookPhase.FAILED }
        assertTrue(Files.exists(written))
        assertEquals(listOf(RunbookStepStatus.SUCCEEDED, RunbookStepStatus.SUCCEEDED, RunbookStepStatus.FAILED), runner.statuses)
        assertEquals(3, runner.run!!.steps[2].exitCode)
        // The marks stay off the screen and out of the command history.
        until("last line echoed") { "sh -c 'exit 3'" in terminal.output }
        assertFalse("printf" in terminal.output || "133;D" in terminal.output, terminal.output)
        // Only the three commands reach the command history, with nothing added for the marks.
        assertEquals(listOf("echo one", "touch '$written'", "sh -c 'exit 3'"), terminal.executedCommands)

        vault.lock()
        // Reopening from the file with the same password shows the record was saved to disk and
        // not just held in memory.
        val reopened = Vault(dir.resolve("vault.json"), fastCrypto).apply { unlock("pw".toCharArray()) }
        val record = VaultRunbookRunStore(reopened).list().single()
        assertEquals("rb", record.runbookId)
        assertEquals(RunbookRunOutcome.FAILED, record.outcome)
        // The step number counts from 1, so the third step is 3. stepsDone includes the failed
        // step.
        assertEquals(3, record.host.failedStepNumber)
        assertEquals(3, record.host.stepsDone)
    }

    @Test
    fun `a skipped write step is not run and a stop at the next pause ends the run with the rest not run`() {
        val history = VaultRunbookRunStore(vault)
        val runner = RunbookRunner(scope, vault, history)
        val first = dir.resolve("first")
        runner.play(
            RunbookStep.Command("touch '$first'", write = true),
            RunbookStep.Command("echo two", write = true),
            RunbookStep.Command("echo three"),
        )
        until("first pause") { runner.run?.steps?.get(0)?.status == RunbookStepStatus.AWAITING_CONFIRM }
        runner.completeStep() // not a step that waits for completion: ignored
        // Skipping the first write step means its touch never runs, which the missing file
        // confirms below.
        runner.skipStep()
        until("second pause") { runner.run?.currentIndex == 1 && runner.phase == RunbookPhase.AWAITING_CONFIRM }
        // A stop during the second pause marks that step STOPPED and the steps after it SKIPPED.
        runner.stop()
        until("stopped") { runner.phase == RunbookPhase.STOPPED }
        assertEquals(listOf(RunbookStepStatus.SKIPPED, RunbookStepStatus.STOPPED, RunbookStepStatus.SKIPPED), runner.statuses)
        assertFalse(Files.exists(first))
        assertEquals(RunbookRunOutcome.STOPPED, history.list().single().outcome)
    }

    @Test
    fun `without stop-on-failure a failed transfer is passed and the run ends done with failures`() {
        val runner = RunbookRunner(scope, vault, VaultRunbookRunStore(vault))
        // With no SFTP channel the upload fails with NoSftpChannel. Since stopOnFailure is off,
        // the command after it still runs.
        runner.play(
            RunbookStep.Transfer(RunbookTransferDirection.UPLOAD, dir.resolve("a").toString(), "/tmp/a"),
            RunbookStep.Command("true"),
            policy = RunbookPolicy(confirmWrites = false, stopOnFailure = false),
        )
        until("done") { runner.phase == RunbookPhase.DONE }
        assertTrue(runner.hadFailures)
        assertEquals(listOf(RunbookStepStatus.FAILED, RunbookStepStatus.SUCCEEDED), runner.statuses)
        assertEquals(RunbookStepFailure.NoSftpChannel, runner.run!!.steps[0].failure)
        assertEquals(RunbookRunOutcome.DONE_WITH_FAILURES, VaultRunbookRunStore(vault).list().single().outcome)
    }

    @Test
    fun `a silent step is flagged stalled, a vault secret is filled in, and closing a run keeps it as stopped`() {
        vault.putAs(Credential.KIND, "c1", Credential("c1", "token", CredentialSecret.Password("s3cret")))
        val history = VaultRunbookRunStore(vault)
        val runner = RunbookRunner(scope, vault, history, now = { clock })
        // The reference names the credential by its label "token", and the runner fills in its
        // secret before sending.
        runner.play(RunbookStep.Command("sleep 5; : \${{vault:token}}"))
        until("echoed with the secret filled in") { "sleep 5; : s3cret" in terminal.output }
        // Each look moves the clock on a minute, so the step soon counts as silent for two.
        until("stalled") {
            // Each poll moves the clock a minute forward. After two polls the step has been silent
            // long enough to be flagged.
            clock += 60_000L
            runner.run?.steps?.single()?.stalled == true
        }
        assertTrue(runner.stepInFlight)
        // close clears the run at once, while the STOPPED record is written afterwards, hence the
        // wait.
        runner.close()
        assertNull(runner.run)
        until("recorded") { history.list().singleOrNull()?.outcome == RunbookRunOutcome.STOPPED }
        // The command history keeps the secret masked, while the screen output above showed it
        // filled in.
        assertEquals(listOf("sleep 5; : ••••"), terminal.executedCommands)
    }
}
