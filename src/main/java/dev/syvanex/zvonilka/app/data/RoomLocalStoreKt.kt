/*
 * Converts each record kind (users, groups, chats, messages, outbox items, transfers and calls)
 * between the client-core Stored types and the entity types, and between entities and org.json
 * objects. The toEntity and toStored pairs pass fields positionally in constructor order. Groups
 * and calls fold their lists into JSON array text, and messages also gain a computed search key.
 * Each toJson writes an entity under fixed key names, and the matching fromJson function reads
 * those same keys back, so both sides must change together. Byte arrays travel as Base64, and
 * absent values are written as JSONObject.NULL.
 */
package dev.syvanex.zvonilka.app.data

import dev.syvanex.zvonilka.client.core.api.OutboxItem
import dev.syvanex.zvonilka.client.core.api.StoredCall
import dev.syvanex.zvonilka.client.core.api.StoredChat
import dev.syvanex.zvonilka.client.core.api.StoredGroup
import dev.syvanex.zvonilka.client.core.api.StoredGroupMember
import dev.syvanex.zvonilka.client.core.api.StoredMessage
import dev.syvanex.zvonilka.client.core.api.StoredTransfer
import dev.syvanex.zvonilka.client.core.api.StoredUser

import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns either a String or JSONObject.NULL, so the result type is Any. A null array becomes
 * JSONObject.NULL, which keeps the key present in the object, and str later reads it back as null.
 * For example, bytes 1, 2, 3 encode to "AQID".
 */
internal fun b64(bytes: ByteArray?) = bytes?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL

/**
 * Null passes straight through. A non-null string that is not valid standard Base64 makes the
 * decoder throw IllegalArgumentException.
 */
internal fun unb64(s: String?) = s?.let { Base64.getDecoder().decode(it) }

/**
 * isNull is true both for a missing key and for JSONObject.NULL, so either case yields null
 * instead of a JSONException.
 */
private fun str(o: JSONObject, k: String) = if (o.isNull(k)) null else o.getString(k)

/**
 * Same rule as str, but it reads a Long for nullable timestamps such as serverTs and mutedUntilMs.
 */
private fun lng(o: JSONObject, k: String) = if (o.isNull(k)) null else o.getLong(k)

/**
 * A missing key, or a value that is not an array, gives an empty list. Every element must be an
 * object, or getJSONObject throws.
 */
internal fun JSONObject.rows(k: String): List<JSONObject> =
    optJSONArray(k)?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()

// ---- users ----

internal fun StoredUser.toEntity() = UserEntity(
    userId, nickname, isAdmin, status, deviceId, x25519, ed25519, avatarBlobId,
    avatarKey, avatarSha256, avatarPath, updatedAtMs,
)

/**
 * Arguments are positional, so they must follow the StoredUser constructor order exactly. Swapping
 * two fields of the same type would compile without error.
 */
internal fun UserEntity.toStored() = StoredUser(
    userId, nickname, isAdmin, status, deviceId, x25519, ed25519, avatarBlobId,
    avatarKey, avatarSha256, avatarPath, updatedAtMs,
)

/**
 * Every nullable field is written as JSONObject.NULL rather than being left out, so the keys that
 * userFromJson reads with str always exist.
 */
internal fun UserEntity.toJson() = JSONObject()
    .put("userId", userId).put("nickname", nickname).put("isAdmin", isAdmin)
    .put("status", status).put("deviceId", deviceId ?: JSONObject.NULL)
    .put("x25519", b64(x25519)).put("ed25519", b64(ed25519))
    .put("avatarBlobId", avatarBlobId ?: JSONObject.NULL)
    .put("avatarKey", b64(avatarKey))
    .put("avatarSha256", avatarSha256 ?: JSONObject.NULL)
    .put("avatarPath", avatarPath ?: JSONObject.NULL)
    .put("updatedAtMs", updatedAtMs)

/**
 * Required fields use get calls, which throw JSONException when the key is absent. Nullable fields
 * go through str, and for byte arrays through unb64 as well.
 */
internal fun userFromJson(o: JSONObject) = UserEntity(
    userId = o.getString("userId"), nickname = o.getString("nickname"),
    isAdmin = o.getBoolean("isAdmin"), status = o.getString("status"),
    deviceId = str(o, "deviceId"), x25519 = unb64(str(o, "x25519")),
    ed25519 = unb64(str(o, "ed25519")), avatarBlobId = str(o, "avatarBlobId"),
    avatarKey = unb64(str(o, "avatarKey")), avatarSha256 = str(o, "avatarSha256"),
    avatarPath = str(o, "avatarPath"), updatedAtMs = o.getLong("updatedAtMs"),
)

// ---- groups ----

private fun membersJson(members: List<StoredGroupMember>): String = JSONArray(
    members.map { m ->
        JSONObject().put("userId", m.userId).put("role", m.role).put("joinedAtMs", m.joinedAtMs)
    },
).toString()

/**
 * Parses text in the shape that membersJson produces. Each entry needs userId, role and
 * joinedAtMs, or getString or getLong throws.
 */
private fun membersFrom(json: String): List<StoredGroupMember> =
    JSONArray(json).let { a ->
        List(a.length()) { a.getJSONObject(it) }.map {
            StoredGroupMember(it.getString("userId"), it.getString("role"), it.getLong("joinedAtMs"))
        }
    }

/**
 * The member list is stored as a single JSON text column. For example, one member becomes
 * [{"userId":"u1","role":"r","joinedAtMs":5}].
 */
internal fun StoredGroup.toEntity() = GroupEntity(
    groupId, name, avatarBlobId, avatarKey, avatarSha256, avatarPath,
    membersJson(members), isMember, createdAtMs, updatedAtMs,
)

/**
 * Parsing the members text here means that malformed stored text throws a JSONException during
 * conversion.
 */
internal fun GroupEntity.toStored() = StoredGroup(
    groupId, name, avatarBlobId, avatarKey, avatarSha256, avatarPath,
    membersFrom(members), isMember, createdAtMs, updatedAtMs,
)

/**
 * members is put as the raw JSON string, not as a nested array, so the export holds escaped text.
 */
internal fun GroupEntity.toJson() = JSONObject()
    .put("groupId", groupId).put("name", name)
    .put("avatarBlobId", avatarBlobId ?: JSONObject.NULL)
    .put("avatarKey", b64(avatarKey)).put("avatarSha256", avatarSha256 ?: JSONObject.NULL)
    .put("avatarPath", avatarPath ?: JSONObject.NULL)
    .put("members", members).put("isMember", isMember)
    .put("createdAtMs", createdAtMs).put("updatedAtMs", updatedAtMs)

/**
 * Reads members back with getString to match toJson, and keeps the text as it is without parsing
 * it.
 */
internal fun groupFromJson(o: JSONObject) = GroupEntity(
    groupId = o.getString("groupId"), name = o.getString("name"),
    avatarBlobId = str(o, "avatarBlobId"), avatarKey = unb64(str(o, "avatarKey")),
    avatarSha256 = str(o, "avatarSha256"), avatarPath = str(o, "avatarPath"),
    members = o.getString("members"), isMember = o.getBoolean("isMember"),
    createdAtMs = o.getLong("createdAtMs"), updatedAtMs = o.getLong("updatedAtMs"),
)

// ---- chats ----

internal fun StoredChat.toEntity() = ChatEntity(
    chatId, unreadCount, mutedUntilMs, lastActivityMs, draft,
)

/**
 * Field-for-field mirror of StoredChat.toEntity, in the same positional order.
 */
internal fun ChatEntity.toStored() = StoredChat(
    chatId, unreadCount, mutedUntilMs, lastActivityMs, draft,
)

/**
 * mutedUntilMs and draft may be null, and they are written as JSONObject.NULL.
 */
internal fun ChatEntity.toJson() = JSONObject()
    .put("chatId", chatId).put("unreadCount", unreadCount)
    .put("mutedUntilMs", mutedUntilMs ?: JSONObject.NULL)
    .put("lastActivityMs", lastActivityMs).put("draft", draft ?: JSONObject.NULL)

/**
 * unreadCount is read with getInt, and the nullable mutedUntilMs is read through lng.
 */
internal fun chatFromJson(o: JSONObject) = ChatEntity(
    chatId = o.getString("chatId"), unreadCount = o.getInt("unreadCount"),
    mutedUntilMs = lng(o, "mutedUntilMs"), lastActivityMs = o.getLong("lastActivityMs"),
    draft = str(o, "draft"),
)

// ---- messages ----

internal fun StoredMessage.toEntity() = MessageEntity(
    id, chatId, authorUserId, outgoing, serverTs, localTs, status, kind, text,
    RoomLocalStore.searchKey(text), body, replyTo, forwardedFrom, edited,
)

/**
 * The search key held by the entity has no field in StoredMessage, so it is dropped here.
 */
internal fun MessageEntity.toStored() = StoredMessage(
    id, chatId, authorUserId, outgoing, serverTs, localTs, status, kind, text,
    body, replyTo, forwardedFrom, edited,
)

/**
 * The search key is not exported. messageFromJson rebuilds it from text when the object is read
 * back.
 */
internal fun MessageEntity.toJson() = JSONObject()
    .put("id", id).put("chatId", chatId).put("authorUserId", authorUserId ?: JSONObject.NULL)
    .put("outgoing", outgoing).put("serverTs", serverTs ?: JSONObject.NULL)
    .put("localTs", localTs).put("status", status).put("kind", kind)
    .put("text", text ?: JSONObject.NULL).put("body", body)
    .put("replyTo", replyTo ?: JSONObject.NULL)
    .put("forwardedFrom", forwardedFrom ?: JSONObject.NULL).put("edited", edited)

// Goes through StoredMessage so the search key is rebuilt from the text.
internal fun messageFromJson(o: JSONObject) = StoredMessage(
    id = o.getString("id"), chatId = o.getString("chatId"),
    authorUserId = str(o, "authorUserId"), outgoing = o.getBoolean("outgoing"),
    serverTs = lng(o, "serverTs"), localTs = o.getLong("localTs"),
    status = o.getString("status"), kind = o.getString("kind"),
    text = str(o, "text"), body = o.getString("body"),
    replyTo = str(o, "replyTo"), forwardedFrom = str(o, "forwardedFrom"),
    edited = o.getBoolean("edited"),
).toEntity()

// ---- outbox ----

internal fun OutboxItem.toEntity() = OutboxEntity(
    id, messageId, chatId, job, attempts, createdAtMs, nextAttemptAtMs,
)

/**
 * Positional mirror of OutboxItem.toEntity, so the argument order must match both constructors.
 */
internal fun OutboxEntity.toStored() = OutboxItem(
    id, messageId, chatId, job, attempts, createdAtMs, nextAttemptAtMs,
)

/**
 * messageId and chatId are nullable and are written as JSONObject.NULL, so outboxFromJson reads
 * them with str.
 */
internal fun OutboxEntity.toJson() = JSONObject()
    .put("id", id).put("messageId", messageId ?: JSONObject.NULL)
    .put("chatId", chatId ?: JSONObject.NULL).put("job", job)
    .put("attempts", attempts).put("createdAtMs", createdAtMs)
    .put("nextAttemptAtMs", nextAttemptAtMs)

/**
 * attempts is read with getInt, and both timestamps are required Longs.
 */
internal fun outboxFromJson(o: JSONObject) = OutboxEntity(
    id = o.getString("id"), messageId = str(o, "messageId"), chatId = str(o, "chatId"),
    job = o.getString("job"), attempts = o.getInt("attempts"),
    createdAtMs = o.getLong("createdAtMs"), nextAttemptAtMs = o.getLong("nextAttemptAtMs"),
)

// ---- transfers ----

internal fun StoredTransfer.toEntity() = TransferEntity(
    messageId, blobId, upload, state, bytesDone, totalBytes, fileKey, cipherSha256, localPath,
)

/**
 * Positional mirror of StoredTransfer.toEntity, covering all nine fields.
 */
internal fun TransferEntity.toStored() = StoredTransfer(
    messageId, blobId, upload, state, bytesDone, totalBytes, fileKey, cipherSha256, localPath,
)

/**
 * fileKey is a byte array, so it is Base64-encoded through b64, and a null key stays a
 * JSONObject.NULL entry.
 */
internal fun TransferEntity.toJson() = JSONObject()
    .put("messageId", messageId).put("blobId", blobId).put("upload", upload)
    .put("state", state).put("bytesDone", bytesDone).put("totalBytes", totalBytes)
    .put("fileKey", b64(fileKey)).put("cipherSha256", cipherSha256 ?: JSONObject.NULL)
    .put("localPath", localPath ?: JSONObject.NULL)

/**
 * fileKey is decoded through unb64 from the str result, so a null key stays null.
 */
internal fun transferFromJson(o: JSONObject) = TransferEntity(
    messageId = o.getString("messageId"), blobId = o.getString("blobId"),
    upload = o.getBoolean("upload"), state = o.getString("state"),
    bytesDone = o.getLong("bytesDone"), totalBytes = o.getLong("totalBytes"),
    fileKey = unb64(str(o, "fileKey")), cipherSha256 = str(o, "cipherSha256"),
    localPath = str(o, "localPath"),
)

// ---- calls ----

internal fun StoredCall.toEntity() = CallEntity(
    id, callId, JSONArray(peerUserIds).toString(), outgoing, video, outcome,
    startedAtMs, durationSec,
)

/**
 * peerUserIds is held as JSON array text and split into strings. For example, ["a","b"] gives a
 * list of two ids, and an element that is not a string can make getString throw.
 */
internal fun CallEntity.toStored() = StoredCall(
    id, callId, JSONArray(peerUserIds).let { a -> List(a.length()) { a.getString(it) } },
    outgoing, video, outcome, startedAtMs, durationSec,
)

/**
 * peerUserIds is exported as its stored JSON text, so callFromJson reads it back with getString.
 */
internal fun CallEntity.toJson() = JSONObject()
    .put("id", id).put("callId", callId).put("peerUserIds", peerUserIds)
    .put("outgoing", outgoing).put("video", video).put("outcome", outcome)
    .put("startedAtMs", startedAtMs).put("durationSec", durationSec)

/**
 * Every field is required here, so a missing key throws JSONException.
 */
internal fun callFromJson(o: JSONObject) = CallEntity(
    id = o.getString("id"), callId = o.getString("callId"), peerUserIds = o.getString("peerUserIds"),
    outgoing = o.getBoolean("outgoing"), video = o.getBoolean("video"), outcome = o.getString("outcome"),
    startedAtMs = o.getLong("startedAtMs"), durationSec = o.getLong("durationSec"),
)
