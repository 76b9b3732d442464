package dev.syvanex.zvonilka.app.net

import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.HttpRequest

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private fun HttpRequest.toOkHttp(): Request {
    // OkHttp rejects a request body on GET and HEAD but requires one on other methods, so those
    // get an empty body when none is given.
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
 * Names are lowercased so callers can look them up case-insensitively. For a repeated header, get
 * returns only the last value, so earlier values are lost.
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
                    // Cancelling the call also reports here. The isActive check skips resuming a
                    // continuation that is already cancelled.
                    if (cont.isActive) cont.resumeWithException(e)
                }
            },
        )
        // Cancelling the coroutine cancels the underlying OkHttp call.
        cont.invokeOnCancellation { cancel() }
    }
