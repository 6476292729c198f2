package app.garrinor.shared.ai

/** How far the assistant may go on one host. */
enum class AiPolicy {
    /** No assistant on this host. */
    Off,

    /** Only the on-device engine: nothing from this host goes to a remote model. */
    LocalOnly,

    /** Any provider may propose commands, but the host's output is never sent to a remote model. */
    Strict,

    /** Any provider, and output may be sent to be explained. */
    Full,
}

/** What a [AiPolicy] lets the assistant do. */
data class AiPolicyDecision(
    val aiEnabled: Boolean,
    /** Requests may go to a remote provider. */
    val remoteAllowed: Boolean,
    /** Terminal output may go to a remote provider. */
    val outputToRemote: Boolean,
) {
    companion object {
        fun of(policy: AiPolicy): AiPolicyDecision = when (policy) {
            AiPolicy.Off -> AiPolicyDecision(aiEnabled = false, remoteAllowed = false, outputToRemote = false)
            AiPolicy.LocalOnly -> AiPolicyDecision(aiEnabled = true, remoteAllowed = false, outputToRemote = false)
            AiPolicy.Strict -> AiPolicyDecision(aiEnabled = true, remoteAllowed = true, outputToRemote = false)
            AiPolicy.Full -> AiPolicyDecision(aiEnabled = true, remoteAllowed = true, outputToRemote = true)
        }
    }
}

/** Whether a request may go to the chosen provider. */
sealed interface AiRoute {
    data object Allowed : AiRoute

    data class Blocked(val reason: Reason) : AiRoute

    enum class Reason {
        /** The host's policy is [AiPolicy.Off]. */
        POLICY_OFF,

        /** The host allows only the on-device engine and a remote provider is chosen. */
        REMOTE_NOT_ALLOWED,

        /** The request carries terminal output and the host keeps output from remote providers. */
        OUTPUT_NOT_SHARED,

        /** The assistant is off, or its provider is not set up. */
        NOT_CONFIGURED,
    }

    companion object {
        /**
         * The route of a request from a host under [policy] to [provider]; [configured] when the
         * assistant is on and its provider set up, [sendsOutput] when the request carries output.
         */
        fun of(policy: AiPolicy, provider: AiProviderKind, configured: Boolean, sendsOutput: Boolean): AiRoute {
            val decision = AiPolicyDecision.of(policy)
            return when {
                !decision.aiEnabled -> Blocked(Reason.POLICY_OFF)
                provider.remote && !decision.remoteAllowed -> Blocked(Reason.REMOTE_NOT_ALLOWED)
                provider.remote && sendsOutput && !decision.outputToRemote -> Blocked(Reason.OUTPUT_NOT_SHARED)
                !configured -> Blocked(Reason.NOT_CONFIGURED)
                else -> Allowed
            }
        }
    }
}
