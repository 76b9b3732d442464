package dev.syvanex.zvonilka.client.core.impl

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.GroupsApi
import dev.syvanex.zvonilka.client.core.api.HttpMethod
import dev.syvanex.zvonilka.client.core.api.LocalStore
import dev.syvanex.zvonilka.client.core.api.Outcome
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.client.core.api.ZvonError
import dev.syvanex.zvonilka.client.core.api.toError
import dev.syvanex.zvonilka.protocol.CreateGroupRequest
import dev.syvanex.zvonilka.protocol.GroupDto
import dev.syvanex.zvonilka.protocol.Validator
import dev.syvanex.zvonilka.protocol.protocolJson
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

internal class GroupsImpl(private val core: Core) : GroupsApi {

  private val lock = Mutex()

  private val leaving = ConcurrentHashMap.newKeySet<String>()

  private val store: LocalStore
    get() = core.store

  override suspend fun create(name: String, memberUserIds: List<String>, avatarJpeg: File?): Outcome<String> {
    // Validation runs before the login check, so a bad name is reported even when logged out.
    Validator.groupName(name)?.let { return Outcome.Err(it.toError()) }
    val me = core.record ?: return Outcome.Err(ZvonError.NotLoggedIn)
    // The validated name is normalized once and reused for both the stored record and the system
    // line, so the two always match.
    val trimmed = Validator.normalizeName(name)
    val response = core.http.call(
      HttpMethod.POST,
      "/api/v1/groups",
      protocolJson.encodeToString(CreateGroupRequest.serializer(), CreateGroupRequest(memberUserIds)),
    ) { protocolJson.decodeFromString(GroupDto.serializer(), it.body.decodeToString()) }
    if (response is Outcome.Err) return response
    val created = (response as Outcome.Ok<GroupDto>).value
    onGroup(created)
    // onGroup must run first: it is what puts the group into the store, so the lookup here relies
    // on it and the non-null assertion throws if it did not.
    var record = store.group(created.groupId)!!.copy(name = trimmed)
    if (avatarJpeg != null) {
      val up = core.directory.uploadPicture(
        avatarJpeg,
        "g-${created.groupId}-${uuid7(core.now())}.jpg",
      )
      // A failed avatar upload does not fail the group creation.
      if (up is Outcome.Ok) {
        val ref = up.value
        record = record.copy(pictureRef = ref.blobId, pictureKey = ref.key.toByteArray(), pictureHash = ref.sha256, pictureFile = ref.file)
        // The photo reference is also kept under its own store key, in addition to the group
        // record.
        store.putValue(StoreKeys.groupPhoto(created.groupId), ref.blobId)
      }
    }
    store.upsertGroup(record)
    core.chats.systemLine(ChatId.group(created.groupId), SystemEvent.GroupCreated(me.nickname, trimmed))
    // Metadata goes out only after the record is upserted, so it carries the local name and any
    // uploaded picture.
    sendMeta(created.groupId)
    return Outcome.Ok(created.groupId)
  }

}
