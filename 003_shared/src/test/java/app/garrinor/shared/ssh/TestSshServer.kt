/*
 * Provides fixtures for the SSH tests: key and certificate helpers, a loopback MINA SSH server
 * with fixed logins and scripted replies, a transport wired to file stores and recording prompts,
 * and a helper that gathers channel output. A test starts TestSshServer and connects through
 * TestTransport.transport to server.target(). It then reads what the prompts were asked from the
 * transport's lists. The server starts inside its constructor and stops when closed, so it belongs
 * in a use block.
 */
package app.garrinor.shared.ssh

import app.garrinor.shared.trust.HostTrustPrompt
import app.garrinor.shared.trust.HostTrustRequest
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.SeekableByteChannel
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryStream
import java.nio.file.LinkOption
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.FileAttribute
import java.security.KeyPair
import java.security.PublicKey
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.apache.sshd.certificate.OpenSshCertificateBuilder
import org.apache.sshd.common.NamedFactory
import org.apache.sshd.common.session.SessionContext
import org.apache.sshd.common.signature.Signature
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.OpenSshCertificate
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.sftp.server.DirectoryHandle
import org.apache.sshd.sftp.server.FileHandle
import org.apache.sshd.sftp.server.SftpFileSystemAccessor
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.apache.sshd.sftp.server.SftpSubsystemProxy

/**
 * Server, user and CA keys are ECDSA over P-256. Tests that need RSA generate it themselves.
 */
fun newKeyPair(): KeyPair = KeyUtils.generateKeyPair(KeyPairProvider.ECDSA_SHA2_NISTP256, 256)

/**
 * Serializes the pair as an OpenSSH private key text with comment "test" and no encryption
 * options. This is the form SshAuth.PrivateKey and key files take.
 */
fun KeyPair.pem(): String =
    ByteArrayOutputStream().also { OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(this, "test", null, it) }.toString()

/** A user certificate for `user` on [key], signed by [ca]. */
fun userCertificate(key: KeyPair, ca: KeyPair): OpenSshCertificate =
    OpenSshCertificateBuilder.userCertificate().publicKey(key.public).id("test").principals(listOf("user")).sign(ca)

/**
 * An SSH server on loopback: user `user` logs in with password `secret`, with [userKey], with a
 * certificate from [userCa], or by answering `42` to the keyboard-interactive `Code:`. Commands
 * are answered by [exec]; the shell echoes and prints its size as `[cols x rows]`. SFTP serves
 * [sftpRoot] as `/` (else this machine's files) and refuses the paths [sftpDenied] picks, as a
 * server's permissions would: tests may run as root, whom the disk never refuses.
 */
class TestSshServer(
    val hostKey: KeyPair = newKeyPair(),
    private val exec: (String) -> ExecResult = { ExecResult(0, it, "") },
    sftpRoot: Path? = null,
    sftpDenied: (Path) -> Boolean = { false },
) : Closeable {
    // Each server makes its own user key and CA, so a key or certificate made for one server is
    // refused by another.
    val userKey = newKeyPair()
    val userCa = newKeyPair()
    val server: SshServer = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = KeyPairProvider.wrap(hostKey)
        setPasswordAuthenticator { user, password, _ -> user == "user" && password == "secret" }
        // A certificate is accepted when its signing CA is userCa; a plain key only when it equals
        // userKey.
        setPublickeyAuthenticator { _, key, _ ->
            if (key is OpenSshCertificate) KeyUtils.compareKeys(key.caPubKey, userCa.public) else KeyUtils.compareKeys(key, userKey.public)
        }
        keyboardInteractiveAuthenticator = object : KeyboardInteractiveAuthenticator {
            // Every keyboard-interactive login gets the same single non-echoed "Code: " prompt.
            // Only the lone answer 42 passes.
            override fun generateChallenge(s: ServerSession, user: String, lang: String?, sub: String?) =
                InteractiveChallenge().apply { setInteractionName("2FA"); addPrompt("Code: ", false) }

            override fun authenticate(s: ServerSession, user: String, responses: List<String>) = responses == listOf("42")
        }
        // MINA's server hands a certificate, not its key, to the signature check: unwrap it.
        signatureFactories = signatureFactories.map { factory ->
            object : NamedFactory<Signature> {
                override fun getName(): String = factory.name

                // Delegation keeps every signature method except initVerifier, which is handed the
                // certificate's inner public key.
                override fun create(): Signature = factory.create().let { signature ->
                    object : Signature by signature {
                        override fun initVerifier(session: SessionContext, key: PublicKey) =
                            signature.initVerifier(session, (key as? OpenSshCertificate)?.certPubKey ?: key)
                    }
                }
            }
        }
        // Each exec request becomes a Reply carrying the exec lambda's result for that command
        // string.
        setCommandFactory { _, command -> Reply(exec(command)) }
        setShellFactory { EchoShell() }
        // Accepts every forwarding request, so local, remote and dynamic forwards can all be
        // opened.
        forwardingFilter = AcceptAllForwardingFilter.INSTANCE
        subsystemFactories = listOf(SftpSubsystemFactory.Builder().withFileSystemAccessor(Refusing(sftpDenied)).build())
        // Without sftpRoot, the SFTP subsystem serves the default file system.
        sftpRoot?.let { fileSystemFactory = VirtualFileSystemFactory(it) }
        start()
    }

    val port: Int get() = server.port

    fun target(jump: SshJump? = null) = SshTarget("127.0.0.1", port, "user", jump)

    override fun close() = server.stop(true)

    // Runs the denied check before the default open of a directory or file, and throws
    // AccessDeniedException for any path it picks.
    private class Refusing(private val denied: (Path) -> Boolean) : SftpFileSystemAccessor {
        override fun openDirectory(
            subsystem: SftpSubsystemProxy, dirHandle: DirectoryHandle, dir: Path, handle: String, vararg linkOptions: LinkOption,
        ): DirectoryStream<Path> {
            if (denied(dir)) throw AccessDeniedException(dir.toString())
            return super.openDirectory(subsystem, dirHandle, dir, handle, *linkOptions)
        }

        override fun openFile(
            subsystem: SftpSubsystemProxy, fileHandle: FileHandle, file: Path, handle: String,
            options: Set<OpenOption>, vararg attrs: FileAttribute<*>,
        ): SeekableByteChannel {
            if (denied(file)) throw AccessDeniedException(file.toString())
            return super.openFile(subsystem, fileHandle, file, handle, options, *attrs)
        }
    }

    // MINA calls these setters before start, so the lateinit streams and callback are set by the
    // time start writes to them.
    private abstract class TestCommand : Command {
        lateinit var input: InputStream
        lateinit var out: OutputStream
        lateinit var err: OutputStream
        lateinit var exit: ExitCallback
        override fun setInputStream(stream: InputStream) { input = stream }
        override fun setOutputStream(stream: OutputStream) { out = stream }
        override fun setErrorStream(stream: OutputStream) { err = stream }
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) {}
    }

    private class Reply(private val result: ExecResult) : TestCommand() {
        override fun start(channel: ChannelSession, env: Environment) {
            out.write(result.stdout.toByteArray()); out.flush()
            err.write(result.stderr.toByteArray()); err.flush()
            // A null exit code is reported as 0.
            exit.onExit(result.exitCode ?: 0)
        }
    }

    private class EchoShell : TestCommand() {
        override fun start(channel: ChannelSession, env: Environment) {
            // Size lines and echoes share out under one lock, so a resize line cannot land inside
            // an echoed chunk.
            fun size() = synchronized(out) {
                out.write("[${env.env[Environment.ENV_COLUMNS]}x${env.env[Environment.ENV_LINES]}]".toByteArray()); out.flush()
            }
            size()
            // On each window change, WINCH reprints the size from the updated environment.
            env.addSignalListener({ _, _ -> size() }, org.apache.sshd.server.Signal.WINCH)
            // Reading runs on its own thread so start returns at once. A read error counts as end
            // of input, after which the shell exits with 0.
            thread(isDaemon = true) {
                val buffer = ByteArray(1024)
                while (true) {
                    val n = runCatching { input.read(buffer) }.getOrDefault(-1)
                    if (n < 0) break
                    synchronized(out) { out.write(buffer, 0, n); out.flush() }
                }
                exit.onExit(0)
            }
        }
    }
}

/**
 * A transport over stores in [dir] whose prompt answers [trust] (never, when null) and records what
 * it was asked.
 */
class TestTransport(dir: Path, var trust: Boolean? = true, answers: List<String>? = listOf("42")) {
    /**
     * Both stores are files in dir, so a fresh temporary directory gives each test empty stores.
     */
    val knownHosts = KnownHostStore(dir.resolve("known_hosts.json"))
    val trustedCas = TrustedCaStore(dir.resolve("cas.json"))
    /**
     * Copy-on-write, because the prompt adds entries from connection code while a test may poll
     * the list.
     */
    val asked = CopyOnWriteArrayList<HostTrustRequest>()
    val challenges = mutableListOf<KeyboardInteractiveChallenge>()
    val transport = SshdTransport(
        knownHosts,
        trustedCas,
        object : HostTrustPrompt {
            override suspend fun confirm(request: HostTrustRequest): Boolean {
                asked += request
                // With trust null, the prompt suspends until the connect is cancelled, holding the
                // connect at the question.
                return trust ?: awaitCancellation()
            }
        },
        object : KeyboardInteractiveResponder {
            // Records every challenge and returns the same answers each time; with answers null it
            // returns null.
            override suspend fun respond(challenge: KeyboardInteractiveChallenge) = answers.also { challenges += challenge }
        },
    )
}

/** Collects [channel]'s output until it ends; the returned call waits until the text holds its argument. */
fun collectOutput(channel: ShellChannel): suspend (String) -> Unit {
    // Output is appended to one growing string, so each wait sees everything received so far, not
    // only new chunks.
    val text = MutableStateFlow("")
    // The collector runs in its own scope rather than the caller's, so it keeps reading after this
    // returns. A failure when the channel closes is swallowed.
    CoroutineScope(Dispatchers.IO).launch { runCatching { channel.output.collect { chunk -> text.value += String(chunk) } } }
    // Each wait returns as soon as the gathered text contains the expected substring, and fails
    // after 10 seconds otherwise.
    return { expected -> withTimeout(10_000) { text.first { expected in it } } }
}
