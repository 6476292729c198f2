/*
 * Maps the assistant's policy choices, failures, route blocks, command risk reasons and key-form
 * hints to strings from the generated resource bundle. Each composable takes one enum or sealed
 * value and picks a StringResource with a `when`. It then reads that resource through
 * stringResource, so the text follows the current locale and recomposes with it. Every `when` is
 * used as an expression with no else branch, so a new case in AiPolicy, AiFailure, AiRoute.Reason,
 * CommandRiskReason or ByokHint fails to compile until it gets a string here. POLICY_OPTIONS pairs
 * each policy with a label and a description for the host form, in a fixed order from Off to Full.
 */
package app.garrinor.ui.ai

import androidx.compose.runtime.Composable
import app.garrinor.shared.ai.AiPolicy
import app.garrinor.shared.ai.AiRoute
import app.garrinor.shared.ai.CommandRiskReason
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ai_blocked_not_configured
import app.garrinor.ui.generated.resources.ai_blocked_output_not_shared
import app.garrinor.ui.generated.resources.ai_blocked_policy_off
import app.garrinor.ui.generated.resources.ai_blocked_remote_not_allowed
import app.garrinor.ui.generated.resources.ai_failure_engine_crashed
import app.garrinor.ui.generated.resources.ai_failure_invalid_request
import app.garrinor.ui.generated.resources.ai_failure_network
import app.garrinor.ui.generated.resources.ai_failure_protocol
import app.garrinor.ui.generated.resources.ai_failure_rate_limited
import app.garrinor.ui.generated.resources.ai_failure_unauthorized
import app.garrinor.ui.generated.resources.ai_failure_unknown
import app.garrinor.ui.generated.resources.ai_policy_full
import app.garrinor.ui.generated.resources.ai_policy_full_desc
import app.garrinor.ui.generated.resources.ai_policy_full_short
import app.garrinor.ui.generated.resources.ai_policy_local_only
import app.garrinor.ui.generated.resources.ai_policy_local_only_desc
import app.garrinor.ui.generated.resources.ai_policy_local_only_short
import app.garrinor.ui.generated.resources.ai_policy_off
import app.garrinor.ui.generated.resources.ai_policy_off_desc
import app.garrinor.ui.generated.resources.ai_policy_off_short
import app.garrinor.ui.generated.resources.ai_policy_strict
import app.garrinor.ui.generated.resources.ai_policy_strict_desc
import app.garrinor.ui.generated.resources.ai_policy_strict_short
import app.garrinor.ui.generated.resources.ai_risk_changes_permissions
import app.garrinor.ui.generated.resources.ai_risk_deletes_files
import app.garrinor.ui.generated.resources.ai_risk_drops_data
import app.garrinor.ui.generated.resources.ai_risk_flushes_firewall
import app.garrinor.ui.generated.resources.ai_risk_kills_processes
import app.garrinor.ui.generated.resources.ai_risk_removes_packages
import app.garrinor.ui.generated.resources.ai_risk_rewrites_history
import app.garrinor.ui.generated.resources.ai_risk_runs_downloaded_script
import app.garrinor.ui.generated.resources.ai_risk_stops_machine
import app.garrinor.ui.generated.resources.ai_risk_stops_service
import app.garrinor.ui.generated.resources.ai_risk_writes_disk
import app.garrinor.ui.generated.resources.settings_ai_hint_endpoint_changed
import app.garrinor.ui.generated.resources.settings_ai_hint_key_changed
import app.garrinor.ui.generated.resources.settings_ai_hint_model_changed
import app.garrinor.ui.generated.resources.settings_ai_hint_model_selected
import app.garrinor.ui.generated.resources.settings_ai_hint_refreshed
import app.garrinor.ui.generated.resources.settings_ai_hint_refreshing
import app.garrinor.ui.generated.resources.settings_ai_hint_saved
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** One choice of a host's AI policy, with its [label] and [description]. */
data class AiPolicyOption(val policy: AiPolicy, val label: StringResource, val description: StringResource)

/** The host form's AI policy choices, from the most closed to the most open. */
val POLICY_OPTIONS: List<AiPolicyOption> = listOf(
    AiPolicyOption(AiPolicy.Off, Res.string.ai_policy_off, Res.string.ai_policy_off_desc),
    AiPolicyOption(AiPolicy.LocalOnly, Res.string.ai_policy_local_only, Res.string.ai_policy_local_only_desc),
    AiPolicyOption(AiPolicy.Strict, Res.string.ai_policy_strict, Res.string.ai_policy_strict_desc),
    AiPolicyOption(AiPolicy.Full, Res.string.ai_policy_full, Res.string.ai_policy_full_desc),
)

/** The one-word name of [policy], for the terminal's assistant bar. */
@Composable
fun shortLabel(policy: AiPolicy): String = stringResource(
    when (policy) {
        /**
         * Each of the four policies has its own short resource, separate from the label and
         * description that POLICY_OPTIONS uses in the host form.
         */
        AiPolicy.Off -> Res.string.ai_policy_off_short
        AiPolicy.LocalOnly -> Res.string.ai_policy_local_only_short
        AiPolicy.Strict -> Res.string.ai_policy_strict_short
        AiPolicy.Full -> Res.string.ai_policy_full_short
    },
)

/**
 * Gives the text shown for an AiFailure. Each of the seven failure kinds has its own resource, so
 * UNKNOWN is only the text for that value and never a fallback for unmapped cases.
 */
@Composable
fun aiFailureMessage(failure: AiFailure): String = stringResource(
    when (failure) {
        AiFailure.UNAUTHORIZED -> Res.string.ai_failure_unauthorized
        AiFailure.RATE_LIMITED -> Res.string.ai_failure_rate_limited
        AiFailure.NETWORK -> Res.string.ai_failure_network
        AiFailure.INVALID_REQUEST -> Res.string.ai_failure_invalid_request
        AiFailure.PROTOCOL -> Res.string.ai_failure_protocol
        AiFailure.ENGINE_CRASHED -> Res.string.ai_failure_engine_crashed
        // UNKNOWN closes the list; the `when` stays exhaustive only while every AiFailure value
        // appears here.
        AiFailure.UNKNOWN -> Res.string.ai_failure_unknown
    },
)

/**
 * Gives the text for a reason AiRoute refused a request. TerminalAiController keeps the reason in
 * AiNotice.Blocked when AiRoute.of returns Blocked, so this is the wording for a request that
 * never left the app.
 */
@Composable
fun aiBlockedMessage(reason: AiRoute.Reason): String = stringResource(
    when (reason) {
        // AiRoute.of weighs the policy, the provider, readiness and whether terminal output is
        // sent; each reason it can block with has exactly one text here.
        AiRoute.Reason.POLICY_OFF -> Res.string.ai_blocked_policy_off
        AiRoute.Reason.REMOTE_NOT_ALLOWED -> Res.string.ai_blocked_remote_not_allowed
        AiRoute.Reason.OUTPUT_NOT_SHARED -> Res.string.ai_blocked_output_not_shared
        AiRoute.Reason.NOT_CONFIGURED -> Res.string.ai_blocked_not_configured
    },
)

/** Why a command is risky, in a few words; the production guard tells its reasons the same way. */
@Composable
fun commandRiskReasonText(reason: CommandRiskReason): String = stringResource(
    when (reason) {
        // One phrase per risk reason, eleven in all. A new CommandRiskReason has to be added to
        // this `when` before the module compiles.
        CommandRiskReason.DeletesFiles -> Res.string.ai_risk_deletes_files
        CommandRiskReason.WritesDisk -> Res.string.ai_risk_writes_disk
        CommandRiskReason.StopsMachine -> Res.string.ai_risk_stops_machine
        CommandRiskReason.DropsData -> Res.string.ai_risk_drops_data
        CommandRiskReason.ChangesPermissions -> Res.string.ai_risk_changes_permissions
        CommandRiskReason.StopsService -> Res.string.ai_risk_stops_service
        CommandRiskReason.RemovesPackages -> Res.string.ai_risk_removes_packages
        CommandRiskReason.RewritesHistory -> Res.string.ai_risk_rewrites_history
        CommandRiskReason.KillsProcesses -> Res.string.ai_risk_kills_processes
        CommandRiskReason.FlushesFirewall -> Res.string.ai_risk_flushes_firewall
        CommandRiskReason.RunsDownloadedScript -> Res.string.ai_risk_runs_downloaded_script
    },
)

/**
 * Gives the status line of the key form for the hint ByokModelState last set: the three *_CHANGED
 * values come from typing, MODEL_SELECTED from a pick in the list, REFRESHING and REFRESHED from a
 * model fetch, and SAVED from markSaved.
 */
@Composable
fun byokHintMessage(hint: ByokHint): String = stringResource(
    when (hint) {
        ByokHint.ENDPOINT_CHANGED -> Res.string.settings_ai_hint_endpoint_changed
        ByokHint.KEY_CHANGED -> Res.string.settings_ai_hint_key_changed
        ByokHint.MODEL_CHANGED -> Res.string.settings_ai_hint_model_changed
        ByokHint.MODEL_SELECTED -> Res.string.settings_ai_hint_model_selected
        // There is no failure text among the hints. When a fetch fails, ByokModelState clears the
        // hint instead of choosing one from this list.
        ByokHint.REFRESHING -> Res.string.settings_ai_hint_refreshing
        ByokHint.REFRESHED -> Res.string.settings_ai_hint_refreshed
        // SAVED and REFRESHED are the hints that rememberByokModelState may clear after a delay,
        // when their flash property is set.
        ByokHint.SAVED -> Res.string.settings_ai_hint_saved
    },
)
