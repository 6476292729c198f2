/*
 * Classifies a shell command line by testing it against an ordered list of case-insensitive
 * regular expressions. The first rule that matches anywhere in the trimmed line gives the risk,
 * the reason and whether the effect is irreversible. A blank line, or one that no rule matches,
 * gets the shared None result. Most rules put CMD before the command word, so the word must start
 * the line or follow a separator, `$(`, sudo or env. For example, `echo rm -rf /` matches no rule,
 * because its `rm` follows only a space.
 */
package app.garrinor.shared.ai

/** How risky running a command line is. */
enum class CommandRisk { None, Warn, Danger }

/** Why a command line was found risky. */
enum class CommandRiskReason {
    DeletesFiles,
    WritesDisk,
    StopsMachine,
    DropsData,
    ChangesPermissions,
    StopsService,
    RemovesPackages,
    RewritesHistory,
    /**
     * Besides the `kill -9`/killall/pkill rule, this is also the reason given by the Danger rule
     * for the `:(){ :|:& };:` pattern.
     */
    KillsProcesses,
    FlushesFirewall,
    RunsDownloadedScript,
}

/** A command line's [risk]; [destructive] when what it does can't be undone. */
data class CommandRiskAssessment(
    val risk: CommandRisk,
    val destructive: Boolean,
    val reason: CommandRiskReason?,
)

/**
 * Pairs a compiled pattern with the assessment it produces, so RULES holds each rule's outcome
 * next to its test.
 */
private class RiskRule(val pattern: Regex, val risk: CommandRisk, val reason: CommandRiskReason, val destructive: Boolean)

/**
 * Compiles with IGNORE_CASE, so `DROP TABLE` and `drop table` both match the same rule.
 */
private fun rule(pattern: String, risk: CommandRisk, reason: CommandRiskReason, destructive: Boolean) =
    RiskRule(Regex(pattern, RegexOption.IGNORE_CASE), risk, reason, destructive)

// A command word starts a line or follows a separator, sudo or env.
private const val CMD = """(?:^|[;&|(`]\s*|\$\(\s*|\bsudo\s+(?:-\S+\s+)*|\benv\s+)"""

// The most serious rules come first: the first match decides.
private val RULES = listOf(
    rule("""${CMD}(?:mkfs(?:\.\w+)?|fdisk|sfdisk|parted|wipefs|blkdiscard)\b""", CommandRisk.Danger, CommandRiskReason.WritesDisk, true),
    rule("""${CMD}dd\b.*\bof=/dev/""", CommandRisk.Danger, CommandRiskReason.WritesDisk, true),
    rule(""">\s*/dev/(?:sd|nvme|hd|vd|mmcblk)""", CommandRisk.Danger, CommandRiskReason.WritesDisk, true),
    rule("""${CMD}rm\s+(?:-\S*\s+)*-\S*[rR]\S*\s+(?:-\S+\s+)*(?:/|/\*|~|\*|\.|/(?:etc|usr|var|home|boot|bin|lib|opt|root|srv))(?:\s|$|/?\*?$)""", CommandRisk.Danger, CommandRiskReason.DeletesFiles, true),
    rule("""${CMD}(?:shutdown|reboot|halt|poweroff)\b|${CMD}init\s+[06]\b|${CMD}systemctl\s+(?:poweroff|reboot|halt)\b""", CommandRisk.Danger, CommandRiskReason.StopsMachine, false),
    rule("""\b(?:drop\s+(?:database|table|schema)|truncate\s+table)\b""", CommandRisk.Danger, CommandRiskReason.DropsData, true),
    rule(""":\(\)\s*\{\s*:\|:&\s*\};:""", CommandRisk.Danger, CommandRiskReason.KillsProcesses, false),
    rule("""${CMD}(?:rm|shred|unlink|rmdir)\b|${CMD}find\b.*\s-delete\b""", CommandRisk.Warn, CommandRiskReason.DeletesFiles, true),
    rule("""\bdelete\s+from\b""", CommandRisk.Warn, CommandRiskReason.DropsData, true),
    rule("""${CMD}(?:chmod|chown|chgrp)\s+(?:-\S*\s+)*-\S*R""", CommandRisk.Warn, CommandRiskReason.ChangesPermissions, false),
    rule("""${CMD}systemctl\s+(?:stop|disable|mask|kill)\b|${CMD}service\s+\S+\s+stop\b""", CommandRisk.Warn, CommandRiskReason.StopsService, false),
    rule("""${CMD}(?:apt(?:-get)?|yum|dnf|zypper)\s+(?:-\S+\s+)*(?:remove|purge|autoremove|erase)\b|${CMD}(?:pacman\s+-R|apk\s+del|rpm\s+-e)""", CommandRisk.Warn, CommandRiskReason.RemovesPackages, false),
    rule("""${CMD}git\s+(?:push\s+.*(?:--force|-f\b)|reset\s+--hard|clean\s+-\S*f)""", CommandRisk.Warn, CommandRiskReason.RewritesHistory, true),
    rule("""${CMD}(?:kill\s+-(?:9|KILL)|killall|pkill)\b""", CommandRisk.Warn, CommandRiskReason.KillsProcesses, false),
    rule("""${CMD}(?:iptables|ip6tables)\s+(?:-\S+\s+)*-F\b|${CMD}(?:ufw\s+disable|nft\s+flush)""", CommandRisk.Warn, CommandRiskReason.FlushesFirewall, false),
    rule("""\b(?:curl|wget)\b[^|]*\|\s*(?:sudo\s+)?(?:ba|z|da)?sh\b""", CommandRisk.Warn, CommandRiskReason.RunsDownloadedScript, false),
)

/**
 * Holds one immutable result for every clean or blank line, so no new object is created for those.
 */
private val SAFE = CommandRiskAssessment(CommandRisk.None, destructive = false, reason = null)

/**
 * Classifies [line], a shell command line: the one risk check of both the assistant's proposed
 * commands and the production guard.
 */
fun assessCommandRisk(line: String): CommandRiskAssessment {
    // Trimming lets `^` in CMD hit a command word after leading spaces. For example, `  rm -rf /`
    // becomes `rm -rf /`.
    val text = line.trim()
    if (text.isEmpty()) return SAFE
    // Uses containsMatchIn, so a rule may match anywhere in the line. Because the order decides,
    // `sudo rm -rf /` is caught by the Danger DeletesFiles rule. `rm notes.txt` has no -r flag, so
    // it reaches the later Warn rule and is still marked destructive.
    val hit = RULES.firstOrNull { it.pattern.containsMatchIn(text) } ?: return SAFE
    return CommandRiskAssessment(hit.risk, hit.destructive, hit.reason)
}
