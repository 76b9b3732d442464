package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.crypto.CryptoException
import dev.syvanex.zvonilka.crypto.PublicIdentity
import dev.syvanex.zvonilka.crypto.SealedPayload
import dev.syvanex.zvonilka.crypto.Sealer
import dev.syvanex.zvonilka.protocol.AckRequest
import dev.syvanex.zvonilka.protocol.ClientFrame
import dev.syvanex.zvonilka.protocol.Envelope
import dev.syvanex.zvonilka.protocol.Payload
import dev.syvanex.zvonilka.protocol.PendingResponse
import dev.syvanex.zvonilka.protocol.SealContext
import dev.syvanex.zvonilka.protocol.ServerFrame
import dev.syvanex.zvonilka.protocol.protocolJson
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

/// The inbound pipeline: frames from the live socket and the pending store
/// over REST, acknowledgment, and routing of opened envelopes to the
/// feature modules.
///
/// The dedup set is bounded (4096 ids, insertion-ordered LinkedHashMap
/// with removeEldestEntry).

internal class Receiver(private val core: Core) {

    private val mutex = Mutex()
    private val seen = SeenEnvelopes()
    private val resyncAttempts = AtomicInteger(0)

    /// Handles one text frame from the live socket.
    suspend fun onFrame(text: String) {
        val frame = try {
            protocolJson.decodeFromString(ServerFrame.serializer(), text)
        } catch (e: IllegalArgumentException) {
            // Malformed or unknown frames are ignored so one bad message doesn't close the
            // connection.
            return // an undecodable frame: skip, don't die
        }
        when (frame) {
            is ServerFrame.Hello -> {
                core.markOnline()
                core.afterConnect()
            }

            is ServerFrame.Deliver -> {
                if (handle(frame.envelope)) {
                    // Acks only after handling; a failed envelope stays on the server and is
                    // fetched by the resync.
                    core.socket.send(ClientFrame.Ack(listOf(frame.envelope.envelopeId)))
                } else {
                    scheduleResync()
                }
            }

            is ServerFrame.Expired -> core.chats.onExpired(frame.envelopeIds)

            is ServerFrame.DirectoryChanged -> core.directory.refresh()

            is ServerFrame.GroupChanged -> core.groups.onGroup(frame.group)
            is ServerFrame.GroupRemoved -> core.groups.onRemoved(frame.groupId)
            is ServerFrame.CallRoomChanged -> core.calls.onRoom(frame.room)

            is ServerFrame.SessionRevoked -> core.authLost(frame.reason)

            // Frames that need no inbound action here.
            ServerFrame.Pong,
            is ServerFrame.Sent,
            is ServerFrame.Error -> Unit
        }
    }

    /// Drains the pending store again after a backoff delay that grows with
    /// each failed attempt.
    private fun scheduleResync() {
        // The attempt counter grows with every failure until a success resets it, so repeated
        // failures wait longer each time.
        val wait = core.options.retry(resyncAttempts.getAndIncrement())
        core.scope.launch {
            delay(wait)
            syncPending()
        }
    }

    /// Drains the pending store over REST, at most 100 pages. The handled
    /// envelopes of a page are acked in one request; envelopes that are not
    /// for us or don't open count as handled and are acked too. A failed
    /// request, or any envelope that could not be handled, ends the drain
    /// and leaves the rest pending.
    suspend fun syncPending() {
        // Without a session, or while a restore is pending, nothing could open; draining would
        // only fail every envelope.
        if (core.record == null || core.needsRestore.value) return
        repeat(100) {
            val page = (core.http
                .call(
                    HttpMethod.GET,
                    "/api/v1/messages/pending?limit=100",
                ) { protocolJson.decodeFromString<PendingResponse>(it.body.decodeToString()) }
                as? Outcome.Ok)?.value ?: return
            // Acked ids keep page order; an envelope that fails is left out and stays pending.
            val acked = page.envelopes.filter { handle(it) }.map { it.envelopeId }
            if (acked.isNotEmpty()) {
                val body = protocolJson.encodeToString(AckRequest(acked))
                core.http.unit(HttpMethod.POST, "/api/v1/messages/ack", body)
            }
            // Stops as soon as one envelope of the page was not handled, since the server would
            // hand the same unacked envelopes back; continuing would loop over them.
            if (!page.hasMore || acked.size < page.envelopes.size) return
        }
    }

    /// Processes one envelope under the lock; true means it may be acked.
    /// An id already seen is reported as handled without processing it again.
    suspend fun handle(envelope: Envelope): Boolean = mutex.withLock {
        // A duplicate is reported as handled so it is acked again; without this a redelivered
        // envelope would be dispatched twice.
        if (envelope.envelopeId in seen) return true
        val processed = try {
            open(envelope)?.let { dispatch(envelope, it) }
            true
        } catch (e: CancellationException) {
            // Cancellation must propagate; the generic Exception branch below would otherwise
            // swallow it and leave the coroutine running.
            throw e
        } catch (e: RetryLater) {
            false
        } catch (e: IOException) {
            false // a read/db hiccup is a redelivery, not a permanent drop
        } catch (e: Exception) {
            // An unexpected failure: logged, and the envelope stays pending.
            logDrop("конверт ${envelope.envelopeId}: сбой обработки, повтор позже", e)
            false
        }
        // Only processed ids enter the window, so an envelope that failed stays eligible for the
        // next drain or redelivery.
        if (processed) {
            seen[envelope.envelopeId] = true
            // Any success resets the backoff, so the next failure waits the shortest delay again.
            resyncAttempts.set(0)
        }
        processed
    }

    /// Envelope → payload, or null when it carries no key for this device,
    /// the sender's device or keys can't be resolved, it doesn't open, or it
    /// belongs to another conversation. Throws RetryLater while the session
    /// or identity is missing or the directory is unreachable.
    private suspend fun open(envelope: Envelope): Payload? {
        val me = core.record ?: throw RetryLater()
        val keys = core.identity ?: throw RetryLater()
        val wrapped = envelope.keys.firstOrNull { it.deviceId == me.deviceId }?.wrapped
            ?: return null // no key wrapped for this device
        // The sender's keys come from the local store; on a device mismatch
        // or missing keys the directory is refreshed and the store read again.
        // A network failure on that refresh means a retry later.
        var record = core.store.user(envelope.senderUserId)
        // The local copy may be stale after the sender changed device or rotated keys, so a
        // mismatch triggers one refresh before giving up.
        if (record?.deviceId != envelope.senderDeviceId || record?.hasKeys() != true) {
            // Only a network error means retry; any other refresh result falls through and a
            // still-mismatched sender is skipped and acked.
            if (core.directory.refresh() == Outcome.Err(ZvonError.Network)) {
                throw RetryLater()
            }
            record = core.store.user(envelope.senderUserId)
        }
        // After the refresh the sender's device must match exactly; an envelope from an unknown
        // device is dropped, not retried.
        if (record?.deviceId != envelope.senderDeviceId) return null
        val peerX = record.x25519 ?: return null
        val peerEd = record.ed25519 ?: return null
        val plain = try {
            Sealer.open(
                sealed = SealedPayload(
                    ciphertext = envelope.payload.toByteArray(),
                    signature = envelope.signature.toByteArray(),
                ),
                wrapped = wrapped.toByteArray(),
                sender = PublicIdentity(x25519 = peerX, ed25519 = peerEd),
                me = keys,
                context = SealContext.of(envelope.envelopeId, envelope.conversation),
            )
        } catch (e: CryptoException) {
            // Does not open: logged and skipped, so it gets acked.
            logDrop("конверт ${envelope.envelopeId} не открылся", e)
            return null
        }
        val payload = try {
            protocolJson.decodeFromString(Payload.serializer(), plain.decodeToString())
        } catch (e: IllegalArgumentException) {
            logDrop("конверт ${envelope.envelopeId}: не Payload", e)
            return null
        }
        // A payload naming another conversation than its envelope is dropped.
        return if (payload.conversation == envelope.conversation) payload else null
    }

    /// Routing by payload, the compiler guarantees exhaustiveness.
    private suspend fun dispatch(envelope: Envelope, payload: Payload) {
        when (payload) {
            is Payload.Text,
            is Payload.Media -> core.chats.onMessage(envelope, payload)
            is Payload.Edit -> core.chats.onEdit(envelope, payload)
            is Payload.Delete -> core.chats.onDelete(envelope, payload)
            is Payload.Receipt -> core.chats.onReceipt(envelope, payload)
            is Payload.Typing -> core.chats.onTyping(envelope)
            is Payload.Call -> core.calls.onCall(envelope, payload)
            is Payload.Profile -> core.directory.onProfile(envelope, payload)
            is Payload.GroupMeta -> core.groups.onMeta(envelope, payload)
        }
    }
}
