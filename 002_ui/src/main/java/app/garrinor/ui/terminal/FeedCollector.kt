package app.garrinor.ui.terminal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор входных чанков [feed]. Берёт пермит бэкпрессингового
 * [TerminalScreenState.feedPermits] ДО постановки команды и лишь после этого её публикует — так эмиттер
 * приостанавливается, когда пермиты исчерпаны.
 */
internal class FeedCollector(private val owner: TerminalScreenState) : FlowCollector<ByteArray> {
    override suspend fun emit(chunk: ByteArray) {
        // Take the permit before send, so the emitter suspends once permits run out and the
        // backlog stays capped.
        owner.feedPermits.acquire()
        owner.commands.send(TerminalCommand.Feed(chunk))
    }
}
