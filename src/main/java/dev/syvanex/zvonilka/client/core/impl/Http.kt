/*
 * Turns server calls into typed outcomes. `request` builds the `HttpRequest`, `raw` sends it
 * through the transport, and `call` runs both. For a 2xx status, `call` passes the response to the
 * caller's parser. For any other status it goes through `error`, which decodes the body as
 * `ApiError`, reports a 401 to `authLost` when auth was requested, and maps the result with
 * `errorOf`. `unit` is `call` with a parser that ignores the body.
 */
package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.HttpRequest
import dev.syvanex.zvonilka.client.core.api.HttpResponse
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.Transport
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.protocol.ApiError
import dev.syvanex.zvonilka.protocol.ErrorCode
import dev.syvanex.zvonilka.protocol.InviteInvalidReason
import dev.syvanex.zvonilka.protocol.Limits
import dev.syvanex.zvonilka.protocol.RevokeReason
import dev.syvanex.zvonilka.protocol.protocolJson

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Из сырой [HttpResponse] в типизированный успех или [ZvonError].
 * Тело ответа с ошибкой разбирается как [ApiError]. [authLost] вызывается при 401
 * на запросе с авторизацией.
 */
internal class Http(
    private val base: String,
    private val transport: Transport,
    private val token: () -> String?,
    private val authLost: suspend (RevokeReason?) -> Unit,
) {
    /** Относительный путь сервера или готовый абсолютный URL. */
    fun url(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path else base + path

    fun request(
        method: HttpMethod,
        path: String,
        json: String? = null,
        auth: Boolean = true,
        headers: Map<String, String> = emptyMap(),
        bytes: ByteArray? = null,
        contentType: String? = null,
    ): HttpRequest {
        // The caller's map is copied, so adding `authorization` leaves it untouched. When a token
        // exists, a caller-supplied `authorization` key is overwritten. When `token()` returns
        // null, the request carries no auth header.
        val h = HashMap<String, String>(headers)
        if (auth) token()?.let { h["authorization"] = "Bearer $it" }
        // `json` takes precedence: if both `json` and `bytes` are given, `bytes` is dropped and
        // the content type is forced to `application/json`. `contentType` only applies to a
        // raw-bytes body or to no body.
        return HttpRequest(
            method, url(path), h,
            body = json?.encodeToByteArray() ?: bytes,
            contentType = if (json != null) "application/json" else contentType,
        )
    }

    suspend fun raw(request: HttpRequest): HttpResponse = transport.execute(request)

    suspend fun error(
        r: HttpResponse,
        auth: Boolean = true,
    ): ZvonError {
        // An empty or non-`ApiError` body yields null instead of throwing, so `errorOf` falls back
        // to the HTTP status.
        val e = runCatching {
            protocolJson.decodeFromString(
                ApiError.serializer(),
                r.body.decodeToString(),
            )
        }.getOrNull()
        // `authLost` is awaited before the error is returned. It runs even for an unreadable body,
        // and then receives a null reason.
        if (auth && r.status == 401) authLost(e?.revokeReason)
        return errorOf(e, r.status)
    }

    /** Общая оболочка: удачный разбор [parse], ошибка маппится в [ZvonError]. */
    suspend fun <T> call(
        method: HttpMethod,
        path: String,
        json: String? = null,
        auth: Boolean = true,
        parse: (HttpResponse) -> T,
    ): Outcome<T> = try {
        val r = raw(request(method, path, json, auth))
        // For example, 204 gives `Ok(parse(r))`, while 302 or 401 gives `Err`.
        if (r.status in 200..299) Outcome.Ok(parse(r)) else Outcome.Err(error(r, auth))
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine is not turned into an error outcome.
        throw e
    } catch (_: IOException) {
        // This also covers an `IOException` thrown from inside `parse`.
        Outcome.Err(ZvonError.Network)
    } catch (e: IllegalArgumentException) {
        // Разбор тела не прошёл (некорректный ответ сервера) — это не ошибка сети.
        Outcome.Err(ZvonError.Unknown(e.message ?: "Некорректный ответ сервера"))
    }

    /**
     * Success ignores the response body entirely.
     */
    suspend fun unit(
        method: HttpMethod,
        path: String,
        json: String? = null,
        auth: Boolean = true,
    ): Outcome<Unit> = call(method, path, json, auth) { }
}

/** The server's [ApiError] (null when the body is not one) as a [ZvonError]. */
internal fun errorOf(e: ApiError?, status: Int): ZvonError = when (e?.code) {
    // A validation error without a field degrades to `Unknown` carrying the server's message.
    ErrorCode.VALIDATION -> e.field?.let { ZvonError.Validation(it, e.message) } ?: ZvonError.Unknown(e.message)
    // A missing reason defaults to `NOT_FOUND`.
    ErrorCode.INVITE_INVALID -> ZvonError.InviteInvalid(e.inviteReason ?: InviteInvalidReason.NOT_FOUND)
    ErrorCode.LINK_INVALID -> ZvonError.LinkInvalid
    ErrorCode.LOGIN_TAKEN -> ZvonError.LoginTaken
    ErrorCode.NICKNAME_TAKEN -> ZvonError.NicknameTaken
    ErrorCode.BAD_CREDENTIALS -> ZvonError.InvalidCredentials
    // A missing retry time becomes 0.
    ErrorCode.LOGIN_LOCKED -> ZvonError.LoginLocked(e.retryAtMs ?: 0L)
    ErrorCode.UNAUTHORIZED, ErrorCode.SESSION_REVOKED -> ZvonError.NotLoggedIn
    ErrorCode.FORBIDDEN -> ZvonError.Forbidden
    ErrorCode.NOT_FOUND -> ZvonError.NotFound
    ErrorCode.NOT_A_MEMBER -> ZvonError.NotAMember
    ErrorCode.LAST_ADMIN -> ZvonError.LastAdmin
    ErrorCode.CALL_FULL -> ZvonError.CallFull
    ErrorCode.USER_BUSY -> ZvonError.UserBusy
    // The size carried here is the client's own limit constant, not a value from the server.
    ErrorCode.TOO_LARGE -> ZvonError.TooLarge(Limits.MEDIA_ORIGINAL_MAX_BYTES)
    ErrorCode.RATE_LIMITED, ErrorCode.CONFLICT, ErrorCode.INTERNAL -> ZvonError.Unknown(e.message)
    // With no decodable code, the status decides: 503 gives `Network`, and 400 gives
    // `Unknown("HTTP 400")`.
    null -> when (status) {
        401 -> ZvonError.NotLoggedIn
        403 -> ZvonError.Forbidden
        404 -> ZvonError.NotFound
        in 500..599 -> ZvonError.Network
        else -> ZvonError.Unknown("HTTP $status")
    }
}
