/*
 * Adapts OkHttp to the client's Transport interface by turning callback-based calls and WebSocket
 * listeners into suspending functions. Each HTTP request is converted by toOkHttp, then enqueued
 * and awaited through Call.await. That call resumes with the response or the I/O error, and it
 * cancels the OkHttp call if the coroutine is cancelled. execute reads the whole body and closes
 * the response, while openStream hands the still-open body stream to the caller. connectWebSocket
 * buffers incoming text frames in a channel and suspends until the socket either opens or fails.
 */
package dev.syvanex.zvonilka.app.net

import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.HttpRequest
import dev.syvanex.zvonilka.client.core.api.HttpResponse
import dev.syvanex.zvonilka.client.core.api.HttpStream
import dev.syvanex.zvonilka.client.core.api.Transport
import dev.syvanex.zvonilka.client.core.api.WebSocketConnection

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** The client's HTTP and WebSocket transport over OkHttp. */
class OkHttpTransport(
    private val http: OkHttpClient = OkHttpClient(),
) : Transport {
    override suspend fun execute(request: HttpRequest): HttpResponse {
        val response = http.newCall(request.toOkHttp()).await()
        return response.use {
            // bytes() blocks, so the body is read on the IO dispatcher. A missing body becomes an
            // empty array, and use closes the response once it has been read.
            HttpResponse(it.code, it.headers.toMap(), withContext(Dispatchers.IO) { it.body?.bytes() ?: ByteArray(0) })
        }
    }

    override suspend fun openStream(request: HttpRequest): HttpStream {
        val response = http.newCall(request.toOkHttp()).await()
        // The response is not closed here, because the returned stream stays open until its
        // consumer closes it.
        return HttpStream(response.code, response.headers.toMap(), response.body!!.byteStream())
    }

    override suspend fun connectWebSocket(
        url: String,
        headers: Map<String, String>,
    ): WebSocketConnection {
        // Unlimited capacity means trySend in onMessage never drops a frame when the collector
        // falls behind.
        val incoming = Channel<String>(Channel.UNLIMITED)
        val opened = CompletableDeferred<Unit>()
        val request = Request.Builder().url(url).headers(headers.toHeaders()).build()
        val socket =
            http.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(
                        webSocket: WebSocket,
                        response: Response,
                    ) {
                        opened.complete(Unit)
                    }

                    override fun onMessage(
                        webSocket: WebSocket,
                        text: String,
                    ) {
                        incoming.trySend(text)
                    }

                    override fun onClosing(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        // Echoes the peer's close code to complete the closing handshake, and
                        // closing the channel ends the incoming flow normally.
                        webSocket.close(code, null)
                        incoming.close()
                    }

                    override fun onClosed(
                        webSocket: WebSocket,
                        code: Int,
                        reason: String,
                    ) {
                        incoming.close()
                    }

                    override fun onFailure(
                        webSocket: WebSocket,
                        t: Throwable,
                        response: Response?,
                    ) {
                        // A failure before open makes opened.await throw t. After open,
                        // completeExceptionally has no effect and only the flow ends with t.
                        opened.completeExceptionally(t)
                        incoming.close(t)
                    }
                },
            )
        try {
            opened.await()
        } catch (e: CancellationException) {
            socket.cancel()
            throw e
        }
        return object : WebSocketConnection {
            override val incoming: Flow<String> = incoming.receiveAsFlow()

            override suspend fun send(text: String): Boolean = socket.send(text)

            override suspend fun close() {
                // 1000 is the WebSocket normal-closure code.
                socket.close(1000, null)
                incoming.close()
            }
        }
    }
}

private fun HttpRequest.toOkHttp(): Request {
    val body =
        if (method == HttpMethod.GET || method == HttpMethod.HEAD) {
            null
        } else {
            (body ?: ByteArray(0)).toRequestBody(contentType?.toMediaTypeOrNull())
        }
    return Request
        .Builder()
        .url(url)
        .apply { headers.forEach { (name, value) -> header(name, value) } }
        .method(method.name, body)
        .build()
}

/**
 * Names are lowercased so lookups do not depend on the server's casing. get returns the last value
 * for a name, so repeated headers collapse to one entry.
 */
private fun Headers.toMap(): Map<String, String> = names().associate { it.lowercase() to (get(it) ?: "") }

private suspend fun Call.await(): Response =
    suspendCancellableCoroutine { cont ->
        enqueue(
            object : Callback {
                override fun onResponse(
                    call: Call,
                    response: Response,
                ) {
                    cont.resume(response)
                }

                override fun onFailure(
                    call: Call,
                    e: IOException,
                ) {
                    // Once the coroutine has been cancelled, the failure caused by cancel() is
                    // ignored.
                    if (cont.isActive) cont.resumeWithException(e)
                }
            },
        )
        // Cancelling the awaiting coroutine aborts the in-flight OkHttp call.
        cont.invokeOnCancellation { cancel() }
    }
