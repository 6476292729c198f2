package app.garrinor.ui.terminal

import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult

/**
 * The single owner coroutine: it is the only thing that ever applies a
 * command to the emulator screen. It batches commands into frame windows
 * of [FRAME_WINDOW_MS] and publishes one snapshot per window, so a flood of
 * commands costs one publish per frame instead of one per command.
 *
 * Commands are applied in exact FIFO arrival order — draining only changes
 * WHEN a snapshot is published, never what order commands are applied in.
 *
 * Window edges are measured in wall-clock time via [nowMillis] rather than
 * with a delay-based timeout, so a backlog that keeps [drainWithinWindow]
 * busy still closes its window on time.
 */
internal class EmulatorOwnerLoop(
  private val commands: Channel<TerminalCommand>,
  private val nowMillis: () -> Long,
  private val apply: suspend (TerminalCommand) -> Unit,
  private val publish: () -> Unit,
) {

  // Far in the past so the first window publishes at once, without
  // overflowing `now - lastPublishAt`.
  private var lastPublishAt = Long.MIN_VALUE / 2
  private var dirty = false

  /**
   * Runs until [commands] is closed **and drained**. If anything throws
   * (including cancellation), whatever already-applied work hadn't been
   * published yet is published once, best-effort, and the original
   * throwable is rethrown untouched.
   */
  suspend fun run() {
    var pending: ChannelResult<TerminalCommand>? = null
    try {
      while (true) {
        // Reuse what the in-window select below may have already consumed
        // rather than calling receiveCatching again (which would drop that
        // command).
        val res = pending ?: commands.receiveCatching()
        pending = null
        // A closed result, with or without a cause, yields null and ends the loop without
        // throwing.
        val first = res.getOrNull() ?: break
        pending = step(first)
      }
    } catch (failure: Throwable) {
      if (dirty) flushTailBestEffort()
      throw failure
    }
    // Clean close: every buffered command was already applied above (close
    // only ends `receiveCatching` once the channel is both closed AND
    // drained). Publish whatever is still dirty, once, so no snapshot is
    // ever lost to teardown.
    if (dirty) flushTailBestEffort()
  }

  /**
   * Apply a single command, then carry the window until it closes. Returns a
   * result the in-window wait consumed, so the caller can process it before
   * blocking on the next arrival.
   *
   * Two regimes, split on the time since the last publish:
   *  - If a full window has already passed, publish at once; if the drain
   *    itself filled the window, also yield before touching the channel
   *    again so sibling work gets a turn.
   *  - Otherwise wait for the remainder of the window ([awaitWindowEdge]),
   *    so an interactive burst coalesces into one snapshot per frame.
   */
  private suspend fun step(first: TerminalCommand): ChannelResult<TerminalCommand>? {
    val windowStart = nowMillis()
    apply(first)
    dirty = true

    val parsedThroughWindow = drainWithinWindow(windowStart)
    val now = nowMillis()
    if (now - lastPublishAt >= FRAME_WINDOW_MS) {
      publishNow(now)
      // The yield happens only when the drain stopped on time rather than on an empty channel.
      if (parsedThroughWindow) yield()
      return null
    }

    // Here less than a full window has passed since the last publish, so the timeout is positive.
    // For example, a publish at 100 and now at 110 give a wait of 6 ms.
    val next = awaitWindowEdge(now - lastPublishAt)
    // Only a timeout publishes here. If a command or a close arrives first, dirty stays true and a
    // later step or the tail flush publishes it.
    if (next == null) publishNow(nowMillis())
    return next
  }

  /**
   * Pull and apply commands already waiting in the channel until the window
   * fills. Uses [Channel.tryReceive] rather than a blocking receive so the
   * coalescing loop never parks and a closed channel cannot hang it; [run]'s
   * next `receiveCatching` observes the close.
   *
   * Returns whether the window actually filled. A drain that ends because
   * the channel ran dry returns false.
   */
  private suspend fun drainWithinWindow(windowStart: Long): Boolean {
    while (true) {
      // Time is checked before each receive, so a steady backlog cannot hold the window open. The
      // first command is still always applied, even if it alone overruns the window.
      if (nowMillis() - windowStart >= FRAME_WINDOW_MS) return true
      val next = commands.tryReceive().getOrNull() ?: return false
      apply(next)
    }
  }

  /**
   * Wait out the rest of the window for a next command. Returns the receive
   * result when one arrives within it, or null once the window has closed
   * (time to publish). A closed channel also completes the `select`; [run]
   * sees the closed result and ends.
   */
  private suspend fun awaitWindowEdge(elapsed: Long): ChannelResult<TerminalCommand>? =
    select {
      commands.onReceiveCatching { it }
      onTimeout(FRAME_WINDOW_MS - elapsed) { null }
    }

  private fun publishNow(at: Long) {
    publish()
    // These are set only after publish returns. If publish throws, dirty stays true and the tail
    // flush tries once more.
    lastPublishAt = at
    dirty = false
  }

  /**
   * Final publish on the way out. A throw here must not replace the
   * throwable [run] rethrows right after — log and drop.
   */
  private fun flushTailBestEffort() {
    try {
      publish()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private companion object {
    const val FRAME_WINDOW_MS = 16L
  }
}
