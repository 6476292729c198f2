/*
 * Opens SSH connections on one MINA client built per transport, reaching a target through a chain
 * of jump hosts when it names one. Each session carries an Endpoint, the real host and port, in
 * its connection context. HostKeyCheck reads it to decide on the server key, and TargetAddress
 * reads it so certificate checks see the real address. A refusal recorded on it lets
 * awaitKeyExchange report why the key exchange ended. open connects, waits out the key exchange,
 * then logs in. Questions to the user in either step go through askWhileOpen, which withdraws them
 * when the session closes, and any failure closes the session and every hop beneath it.
 */
package app.garrinor.shared.ssh

import app.garrinor.shared.trust.HostTrustPrompt
import app.garrinor.shared.trust.HostTrustRequest
import app.garrinor.shared.vault.SecretFileReader
import app.garrinor.shared.vault.SecretFileResult
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.KeyPair
import java.security.PublicKey
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.auth.keyboard.UserAuthKeyboardInteractiveFactory
import org.apache.sshd.client.auth.keyboard.UserInteraction
import org.apache.sshd.client.auth.password.UserAuthPasswordFactory
import org.apache.sshd.client.auth.pubkey.UserAuthPublicKeyFactory
import org.apache.sshd.client.config.hosts.HostConfigEntry
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver
import org.apache.sshd.client.keyverifier.ServerKeyVerifier
import org.apache.sshd.client.session.AbstractClientSession
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent
import org.apache.sshd.common.AttributeRepository
import org.apache.sshd.common.NamedResource
import org.apache.sshd.common.config.keys.FilePasswordProvider
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.OpenSshCertificate
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.common.future.CloseFuture
import org.apache.sshd.common.future.SshFutureListener
import org.apache.sshd.common.io.nio2.Nio2ServiceFactoryFactory
import org.apache.sshd.common.session.Session
import org.apache.sshd.common.session.SessionListener
import org.apache.sshd.common.util.net.SshdSocketAddress
import org.apache.sshd.common.util.security.SecurityUtils
import org.apache.sshd.common.util.threads.ThreadUtils
import org.apache.sshd.core.CoreModuleProperties
import org.apache.sshd.server.forward.AcceptAllForwardingFilter

/**
 * [SshTransport] on Apache MINA SSHD. Host keys are checked against [knownHosts], host
 * certificates against [trustedCas]; a key seen for the first time is put to [hostTrust].
 * Keyboard-interactive rounds go to [responder]. [readKeyFile] reads the files named by
 * [SshAuth.KeyFile] logins, null when one can't be read.
 */
class SshdTransport(
    knownHosts: KnownHostStore,
    trustedCas: TrustedCaStore,
    hostTrust: HostTrustPrompt,
    private val responder: KeyboardInteractiveResponder,
    private val readKeyFile: (String) -> String? = { ref -> (SecretFileReader().read(ref) as? SecretFileResult.Ok)?.text },
) : SshTransport, Closeable {
    private val client = SshClient.setUpDefaultClient().apply {
        // One verifier serves every session, so it learns which host a key is for only from the
        // ENDPOINT attribute each connect puts in the session's connection context.
        serverKeyVerifier = HostKeyCheck(knownHosts, trustedCas, hostTrust)
        // Only what a target says counts: no ~/.ssh/config, no default identities.
        hostConfigEntryResolver = HostConfigEntryResolver.EMPTY
        // The connections the server sends back for remote forwards; only ports asked for are served.
        forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        // A quiet session stays open as long as the server keeps it, not the library's 10 minutes;
        // the keep-alive below, when set, is what notices a dead link.
        CoreModuleProperties.IDLE_TIMEOUT.set(this, Duration.ZERO)
        // The prompts hold an I/O thread while they wait on the user: a pool that grows keeps the
        // other sessions' traffic going meanwhile.
        ioServiceFactoryFactory = Nio2ServiceFactoryFactory { ThreadUtils.newCachedThreadPool("ssh-client-nio2") }
        // Registered on the client, so it hears the events of every session, jump hops included.
        addSessionListener(TargetAddress)
        // The client has to be started before connect can use it; the settings above are in place
        // by then.
        start()
    }

    // hop = false marks the outermost target, so its prompts and refusals are not reported as
    // coming from a jump host; the first lambda closes a session at once.
    override suspend fun connect(target: SshTarget, auth: SshAuth): SshConnection =
        SshdConnection(openInterruptible({ it.close(true) }) { open(target, auth, hop = false) })

    // Stops the one client that every connection made by this transport runs on.
    override fun close() = client.stop()

    /** Opens [target], first opening its jump chain and tunnelling through the last hop. */
    private fun open(target: SshTarget, auth: SshAuth, hop: Boolean): ClientSession {
        // Recursion opens the chain from the host reached directly outward: for C behind B behind
        // A, A is connected first, B is tunnelled through A and C through B.
        val via = target.jump?.let { open(it.target, it.auth, hop = true) }
        try {
            // Through a jump, a local forward on loopback port 0 gets a free port from the system,
            // and that bound address becomes the socket this session connects to; with no jump it
            // connects to the target directly.
            val address = via?.createLocalPortForwardingTracker(
                LOOPBACK_ANY_PORT, SshdSocketAddress(target.address, target.port),
            )?.boundAddress ?: SshdSocketAddress(target.address, target.port)
            // Keeps the target's own host and port, since behind a jump the socket address is only
            // the tunnel's loopback end.
            val endpoint = Endpoint(target.address, target.port, hop)
            val entry = HostConfigEntry("", address.hostName, address.port, target.user)
            entry.isIdentitiesOnly = true
            val session = try {
                // The endpoint goes in as a connection attribute so HostKeyCheck and TargetAddress
                // can find it; the connect itself must finish within CONNECT_TIMEOUT, and its
                // IOException becomes an SshConnectionException naming the target.
                client.connect(entry, AttributeRepository.ofKeyValuePair(ENDPOINT, endpoint), null)
                    .verify(CONNECT_TIMEOUT).clientSession
            } catch (e: IOException) {
                throw SshConnectionException("${target.address}:${target.port}: ${e.message}", e)
            }
            // Ties the hop's lifetime to this session: closing it also closes the tunnel it runs
            // through, and through that hop's own listener, the rest of the chain.
            via?.let { jump -> session.addCloseFutureListener { jump.close(true) } }
            try {
                awaitKeyExchange(session, endpoint)
                logIn(session, target, auth, hop)
            } catch (e: Throwable) {
                // A session that failed key exchange or login is closed at once so its socket and
                // tunnel do not linger.
                session.close(true)
                throw e
            }
            return session
        } catch (e: Throwable) {
            // Also covers a failure before the session existed, such as the forward or the
            // connect, so no hop is left open behind a failed target.
            via?.close(true)
            throw e
        }
    }

    // The wait ends on WAIT_AUTH, meaning the host key was accepted and login may start, or on
    // CLOSED, meaning the verifier refused the key or the link failed; KEX_TIMEOUT is long because
    // the host trust prompt may be waiting on the user.
    private fun awaitKeyExchange(session: ClientSession, endpoint: Endpoint) {
        // MINA's waitFor swallows interrupts: it waits on another thread, so that a cancelled connect
        // stops waiting here; the session it then closes ends that wait too.
        val state = CompletableFuture.supplyAsync(
            { session.waitFor(listOf(ClientSessionEvent.WAIT_AUTH, ClientSessionEvent.CLOSED), KEX_TIMEOUT) },
            Dispatchers.IO.asExecutor(),
        ).get()
        // Any other outcome, a close or the timeout, is a failure; the session's attributes are
        // gone by then, which is why the reason is read from the endpoint.
        if (ClientSessionEvent.WAIT_AUTH in state) return
        // A refusal set by HostKeyCheck wins over the generic failure, and hop tells the caller
        // whether a jump host or the target refused.
        endpoint.refusal?.let { throw SshHostKeyRejectedException(it, endpoint.hop) }
        throw SshConnectionException("${endpoint.host}:${endpoint.port}: key exchange failed")
    }

    private fun logIn(session: ClientSession, target: SshTarget, auth: SshAuth, hop: Boolean) {
        // The label gives the responder the user, host and port the rounds are for; like the
        // endpoint, it is the target's, not the tunnel's.
        session.userInteraction = Interaction("${target.user}@${target.address}:${target.port}", hop)
        val interactive = UserAuthKeyboardInteractiveFactory.INSTANCE
        // Keyboard-interactive always comes last as a fallback: a password login tries the
        // password first, a key login tries public keys first, and a KeyboardInteractive login
        // uses it alone.
        session.userAuthFactories = when (auth) {
            is SshAuth.Password -> listOf(UserAuthPasswordFactory.INSTANCE, interactive)
            SshAuth.KeyboardInteractive -> listOf(interactive)
            else -> listOf(UserAuthPublicKeyFactory.INSTANCE, interactive)
        }
        when (auth) {
            is SshAuth.Password -> session.addPasswordIdentity(auth.password)
            is SshAuth.PrivateKey -> keyPairs(auth.privateKeyPem, auth.passphrase, null).forEach(session::addPublicKeyIdentity)
            is SshAuth.Certificate -> keyPairs(auth.privateKeyPem, auth.passphrase, auth.certificateOpenSsh)
                .forEach(session::addPublicKeyIdentity)
            is SshAuth.KeyFile -> {
                // An unreadable key file fails the login before any connection attempt to
                // authenticate is made.
                val pem = readKeyFile(auth.privateKeyRef)
                    ?: throw SshAuthenticationException("cannot read key file ${auth.privateKeyRef}")
                // A named certificate must be there; the sibling is used only when it is.
                val certificate = auth.certificateRef?.takeIf { it.isNotBlank() }
                    ?.let { readKeyFile(it) ?: throw SshAuthenticationException("cannot read certificate $it") }
                    ?: keyFileSiblingRef(auth.privateKeyRef)?.let(readKeyFile)
                // For example, with certificateRef blank and a readable sibling, the sibling's
                // certificate is paired with the key; with no readable sibling, certificate is
                // null and the bare key pairs are offered.
                keyPairs(pem, auth.passphrase, certificate).forEach(session::addPublicKeyIdentity)
            }
            SshAuth.KeyboardInteractive -> Unit
        }
        // Zero or a negative value leaves the heartbeat off; with 15, a keepalive request goes
        // every 15 seconds and three unanswered in a row are tolerated.
        if (target.keepAliveSeconds > 0) {
            // Read when the connection service starts, right after the login.
            CoreModuleProperties.HEARTBEAT_INTERVAL.set(session, Duration.ofSeconds(target.keepAliveSeconds.toLong()))
            CoreModuleProperties.HEARTBEAT_REQUEST.set(session, KEEPALIVE_REQUEST)
            CoreModuleProperties.HEARTBEAT_NO_REPLY_MAX.set(session, 3)
        }
        try {
            // AUTH_TIMEOUT is long because keyboard-interactive rounds may wait on the user; an
            // IOException from the server's refusal becomes an SshAuthenticationException.
            session.auth().verify(AUTH_TIMEOUT)
        } catch (e: IOException) {
            throw SshAuthenticationException("${target.user}@${target.address}: ${e.message}", e)
        }
    }

    /** Puts keyboard-interactive rounds to [responder]; its null answer cancels the method. */
    private inner class Interaction(private val endpoint: String, private val hop: Boolean) : UserInteraction {
        /**
         * Pairs each prompt with the echo flag at the same index; a missing name or instruction
         * becomes empty text, and an answer list is handed back as an array. If the session closes
         * while the responder waits, askWhileOpen gives null.
         */
        override fun interactive(
            session: ClientSession?,
            name: String?,
            instruction: String?,
            lang: String?,
            prompt: Array<out String>,
            echo: BooleanArray,
        ): Array<String>? {
            val prompts = prompt.indices.map { KeyboardInteractiveChallenge.Prompt(prompt[it], echo[it]) }
            val challenge = KeyboardInteractiveChallenge(endpoint, hop, name.orEmpty(), instruction.orEmpty(), prompts)
            return askWhileOpen(session, null) { responder.respond(challenge) }?.toTypedArray()
        }

        /**
         * Always null, so a server's request to change the password is never answered from here.
         */
        override fun getUpdatedPassword(session: ClientSession?, prompt: String?, lang: String?): String? = null
    }
}

/**
 * The host and port a session is for, which differ from its socket's when it runs through a jump
 * host; [refusal] is why its key was refused, kept here as the session drops its own attributes
 * when it closes.
 */
private class Endpoint(val host: String, val port: Int, val hop: Boolean) {
    /**
     * Written by the verifier on a MINA I/O thread and read by the thread waiting in
     * awaitKeyExchange, hence volatile.
     */
    @Volatile
    var refusal: HostKeyRefusal? = null
}

/**
 * One key for all sessions; each connect stores its own Endpoint under it.
 */
private val ENDPOINT = AttributeRepository.AttributeKey<Endpoint>()
/**
 * Port 0 lets the system pick a free local port for each tunnel.
 */
private val LOOPBACK_ANY_PORT = SshdSocketAddress("127.0.0.1", 0)
private val CONNECT_TIMEOUT = Duration.ofSeconds(30)

// Both can wait on the user: the host trust question and keyboard-interactive rounds.
private val KEX_TIMEOUT = Duration.ofMinutes(3)
private val AUTH_TIMEOUT = Duration.ofMinutes(5)
internal const val KEEPALIVE_REQUEST = "keepalive@openssh.com"

/**
 * Puts a question to the user for [session] and waits for the answer. A cancelled connect closes
 * its session, and that withdraws the question: [ask] is cancelled and [fallback] is the answer.
 */
private fun <T> askWhileOpen(session: ClientSession?, fallback: T, ask: suspend () -> T): T = try {
    // Blocks the calling MINA thread until the answer comes. Closing the session cancels this job,
    // which makes runBlocking throw CancellationException, so the caller gets fallback.
    runBlocking {
        val asking = coroutineContext.job
        val withdraw = SshFutureListener<CloseFuture> { asking.cancel() }
        // With no session there is nothing to listen on, and the question can only end by being
        // answered.
        session?.addCloseFutureListener(withdraw)
        try {
            ask()
        } finally {
            // Removed whatever the outcome, so a later close of a still-open session does not
            // reach a job that has finished.
            session?.removeCloseFutureListener(withdraw)
        }
    }
} catch (e: CancellationException) {
    fallback
}

/** The key pairs in [pem]; with [certificate] they log in with that certificate. */
private fun keyPairs(pem: String, passphrase: String?, certificate: String?): List<KeyPair> {
    // A wrong passphrase or a malformed key throws and is reported as a login failure; a null
    // result counts as no keys.
    val pairs = try {
        SecurityUtils.loadKeyPairIdentities(
            null, NamedResource.ofName("private key"), pem.byteInputStream(), FilePasswordProvider.of(passphrase),
        )?.toList().orEmpty()
    } catch (e: Exception) {
        throw SshAuthenticationException("cannot load private key: ${e.message}", e)
    }
    if (pairs.isEmpty()) throw SshAuthenticationException("no private key found")
    if (certificate == null) return pairs
    // The line must resolve to an OpenSSH certificate; a plain public key or an unparsable line
    // fails the login.
    val cert = runCatching {
        PublicKeyEntry.parsePublicKeyEntry(certificate.trim()).resolvePublicKey(null, emptyMap(), PublicKeyEntryResolver.FAILING)
    }.getOrNull() as? OpenSshCertificate ?: throw SshAuthenticationException("not an OpenSSH certificate")
    // Every private key is paired with the same certificate as its public half, so what the server
    // is shown is the certificate.
    return pairs.map { KeyPair(cert, it.private) }
}

/**
 * Trusts a host certificate whose CA is trusted for the host, else a host key known for it. A
 * new key is put to the prompt; a changed one is refused and marked on the known host.
 */
private class HostKeyCheck(
    private val knownHosts: KnownHostStore,
    private val trustedCas: TrustedCaStore,
    private val hostTrust: HostTrustPrompt,
) : ServerKeyVerifier {
    override fun verifyServerKey(session: ClientSession, remoteAddress: SocketAddress, key: PublicKey): Boolean {
        // A session without an endpoint was not opened by open, and its key is refused.
        val endpoint = session.connectionContext?.getAttribute(ENDPOINT) ?: return false
        val fingerprint = KeyUtils.getFingerPrint(key)
        // For a certificate the CA's key is asked first; on no, the certificate's own key.
        val certificate = session.serverKey as? OpenSshCertificate
        // When MINA asks about the CA's key, only a trusted CA decides; a false here leads to the
        // certificate's own key being asked next and checked below.
        if (certificate != null && KeyUtils.compareKeys(certificate.caPubKey, key)) {
            // A CA counts only when its fingerprint matches and its pattern covers the target's
            // host and port, not the tunnel's loopback address.
            return trustedCas.all().any {
                it.fingerprint == fingerprint && HostPattern.matches(it.hostPattern, endpoint.host, endpoint.port)
            }
        }
        val known = knownHosts.find(endpoint.host, endpoint.port)
        if (known != null) {
            // A matching stored fingerprint is accepted without asking.
            if (known.fingerprint == fingerprint) return true
            // The stored fingerprint stays; the new one is only noted as changedFingerprint, and
            // the key is refused.
            knownHosts.put(known.copy(changedFingerprint = fingerprint))
            return refuse(endpoint, HostKeyRefusal.Changed)
        }
        val keyType = KeyUtils.getKeyType(key)
        val request = HostTrustRequest(endpoint.host, endpoint.port, keyType, fingerprint, endpoint.hop)
        // A question withdrawn because the session closed counts as declined.
        if (!askWhileOpen(session, false) { hostTrust.confirm(request) }) return refuse(endpoint, HostKeyRefusal.Declined)
        // Only an accepted key is stored, with the current time as an ISO-8601 instant.
        knownHosts.put(KnownHost(endpoint.host, endpoint.port, keyType, fingerprint, Instant.now().toString()))
        return true
    }

    /**
     * Records why on the endpoint so awaitKeyExchange can report it after the session is gone;
     * false makes MINA end the key exchange.
     */
    private fun refuse(endpoint: Endpoint, refusal: HostKeyRefusal): Boolean {
        endpoint.refusal = refusal
        return false
    }
}

/**
 * MINA checks a host certificate's principals against the address it connected to, which behind a
 * jump host is the tunnel's loopback end: it is given the target's once the key exchange is agreed,
 * before the server's key comes.
 */
private object TargetAddress : SessionListener {
    override fun sessionEvent(session: Session, event: SessionListener.Event) {
        // Sessions with no endpoint keep their own address; createUnresolved means no name lookup
        // is made for the target's host.
        if (event != SessionListener.Event.KexCompleted || session !is AbstractClientSession) return
        val endpoint = session.connectionContext?.getAttribute(ENDPOINT) ?: return
        session.connectAddress = InetSocketAddress.createUnresolved(endpoint.host, endpoint.port)
    }
}
