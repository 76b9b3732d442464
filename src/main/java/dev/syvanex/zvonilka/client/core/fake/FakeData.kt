/*
 * Builds deterministic in-memory fake worlds for the client. The world function picks one of three
 * scenarios, and the demo scenario assembles contacts, chats with messages, group details, media
 * transfer states, a call log, admin users and invites into one World. Every timestamp is computed
 * backwards or forwards from the caller's base millis, so the same base always yields the same
 * data. The local helpers inside demo share one nickname map built from the contacts plus the
 * current user. Ids are exposed as constants so code outside this object can address the same
 * entities, and demoFile backs the single Ready transfer.
 */
package dev.syvanex.zvonilka.client.core.fake

import dev.syvanex.zvonilka.client.core.api.AdminUser
import dev.syvanex.zvonilka.client.core.api.Author
import dev.syvanex.zvonilka.client.core.api.CallDirection
import dev.syvanex.zvonilka.client.core.api.CallLogEntry
import dev.syvanex.zvonilka.client.core.api.CallOutcome
import dev.syvanex.zvonilka.client.core.api.CallPeer
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.GroupInfo
import dev.syvanex.zvonilka.client.core.api.GroupMember
import dev.syvanex.zvonilka.client.core.api.InviteInfo
import dev.syvanex.zvonilka.client.core.api.Me
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.client.core.api.MessageMedia
import dev.syvanex.zvonilka.client.core.api.MessageStatus
import dev.syvanex.zvonilka.client.core.api.Release
import dev.syvanex.zvonilka.client.core.api.ReplyPreview
import dev.syvanex.zvonilka.client.core.api.SystemEvent
import dev.syvanex.zvonilka.protocol.AccountStatus
import dev.syvanex.zvonilka.protocol.ApiPaths
import dev.syvanex.zvonilka.protocol.GroupRole
import dev.syvanex.zvonilka.protocol.MediaKind
import java.io.File

/**
 * Детерминированные демо-данные: диалоги, вложения, журнал звонков,
 * группы, администрирование. Даты отсчитываются назад от момента base.
 */
internal object FakeData {

    // id пользователей
    const val ME = "u-me"
    /**
     * Each user id below keys a contact, a nickname lookup, an admin row and, for most of them,
     * call log peers, so an id that is missing from contacts makes the lookups in demo throw.
     */
    const val LENA = "u-lena"
    const val MISHA = "u-misha"
    const val OLYA = "u-olya"
    const val DIMA = "u-dima"
    const val GHOST = "u-ghost"

    // id групп
    const val FAMILY_GROUP = "g-family"
    const val OLD_GROUP = "g-old"

    // id сообщений с вложениями
    const val MSG_PHOTO_READY = "m-lena-photo-ready"
    /**
     * These message ids appear both as message ids in the Lena chat and as keys of the transfers
     * map, which pairs each message with one transfer state.
     */
    const val MSG_PHOTO_NOT_DOWNLOADED = "m-lena-photo-dl"
    const val MSG_VIDEO_DOWNLOADING = "m-lena-video-dl"
    const val MSG_PHOTO_UNAVAILABLE = "m-lena-photo-gone"
    const val MSG_VIDEO_UPLOADING = "m-lena-video-up"

    // значения для сценариев входа, приглашений и резервных копий
    const val BACKUP_MAGIC = "ZVONILKA-FAKE-BACKUP"
    const val BAD_INVITE = "expiredInviteToken01"
    const val BAD_PASSWORD = "wrongpass"
    const val BAD_RESET = "badResetToken0000001"
    const val BLOCKED_LOGIN = "blocked"
    /**
     * Aliases Dima, whose last demo call ended with the BUSY outcome.
     */
    const val BUSY_USER = DIMA
    /**
     * Used as the nickname of the deleted GHOST user both in contacts and in the admin list.
     */
    const val DELETED_NICK = "Удалённый пользователь"
    const val GOOD_INVITE = "demoInviteToken00001"
    const val LOCKED_LOGIN = "locked"
    const val RESTORE_LOGIN = "restore"
    /**
     * Matches the login Lena has in the admin list, and the next constant matches her contact
     * nickname.
     */
    const val TAKEN_LOGIN = "lena"
    const val TAKEN_NICKNAME = "Лена"
    const val USED_INVITE = "usedInviteToken00001"

    /**
     * Millisecond units for the relative timestamps, for example 10 * MIN is 600_000 ms between
     * consecutive demo messages.
     */
    private const val MIN = 60_000L
    private const val HOUR = 3_600_000L
    private const val DAY = 86_400_000L

    val CHAT_LENA: ChatId = ChatId.dm(LENA)
    val CHAT_MISHA: ChatId = ChatId.dm(MISHA)
    val CHAT_OLYA: ChatId = ChatId.dm(OLYA)
    val CHAT_FAMILY: ChatId = ChatId.group(FAMILY_GROUP)
    val CHAT_OLD_GROUP: ChatId = ChatId.group(OLD_GROUP)

    /**
     * LOGGED_OUT sets only me to null. EMPTY is a signed-in user whose only admin row is
     * themselves, created 30 days before base. Only DEMO fills chats, contacts and the rest.
     */
    internal fun world(scenario: FakeScenario, base: Long): World = when (scenario) {
        FakeScenario.LOGGED_OUT -> World(me = null)
        FakeScenario.EMPTY -> World(
            me = me,
            adminUsers = listOf(
                AdminUser(ME, me.login, me.nickname, true, AccountStatus.ACTIVE, null, base - 30 * DAY, true),
            ),
        )
        // demo builds new lists on every call; only me, thumbnail and demoFile are shared between
        // worlds.
        FakeScenario.DEMO -> demo(base)
    }

    /**
     * The login "sasha" and nickname "Саша" are read back as me.login and me.nickname in the EMPTY
     * scenario and repeated literally in the demo admin list.
     */
    val me = Me(ME, "sasha", "Саша", null, true, "d-me")

    val release = Release(
        12, "1.2", 31_457_280L, "ab".repeat(32),
        "Исправлены звонки на Xiaomi",
        ApiPaths.APK_DOWNLOAD,
    )

    /**
     * Zero-length bytes shared by every demo media item as its preview, and also written into
     * demoFile, so that file is empty.
     */
    val thumbnail = ByteArray(0)

    private fun demo(base: Long): World {
        // getValue throws NoSuchElementException for an id missing from nicks, so authors and call
        // peers must be contacts or ME.
        fun demoAuthor(nicks: Map<String, String>, id: String) = Author(id, nicks.getValue(id), null)

        // Фото и видео отличаются только типом, размером и длительностью.
        fun demoMedia(kind: MediaKind, size: Long) = MessageMedia(
            kind,
            if (kind == MediaKind.PHOTO) "image/jpeg" else "video/mp4",
            1280, 960,
            if (kind == MediaKind.VIDEO) 42_000L else null,
            size,
            thumbnail,
        )

        // Сообщения идут с шагом в 10 минут; extra позволяет подправить отдельные.
        fun demoMessages(
            nicks: Map<String, String>,
            chat: ChatId,
            start: Long,
            items: Array<Triple<String, String?, MessageBody>>,
            extra: (Int, Message) -> Message = { _, m -> m },
        ): List<Message> = items.mapIndexed { i, (id, from, body) ->
            val outgoing = from == ME
            // A message's time is start plus ten minutes per index, for example index 3 lands at
            // start + 1_800_000 ms. Senders equal to ME become outgoing with status READ, any
            // other sender gets RECEIVED, and a null sender (system events) has no author. extra
            // then sees each index and built message and returns the one to keep; the default
            // returns it unchanged.
            extra(
                i,
                Message(
                    id, chat, from?.let { demoAuthor(nicks, it) }, outgoing, start + i * 10 * MIN,
                    if (outgoing) MessageStatus.READ else MessageStatus.RECEIVED, body,
                ),
            )
        }

        // Every chat summary gets a creation time 30 days before base regardless of its messages,
        // and the messages are attached through withMessages rather than passed to the
        // constructor.
        fun demoChat(
            base: Long,
            id: ChatId,
            title: String,
            messages: List<Message>,
            unread: Int = 0,
            mutedUntilMillis: Long? = null,
            typing: List<String> = emptyList(),
        ): FakeChat = FakeChat(
            ChatSummary(id, title, null, null, unread, mutedUntilMillis, typing, base - 30 * DAY),
            emptyList(),
        ).withMessages(messages)

        // Same nickname lookup as demoAuthor, so call peers show the same names as message
        // authors.
        fun demoPeer(nicks: Map<String, String>, id: String) = CallPeer(id, nicks.getValue(id), null)

        // GHOST is the only contact flagged deleted, and its nickname is the shared deleted-user
        // label.
        val contacts = listOf(
            Contact(LENA, "Лена", null),
            Contact(MISHA, "Миша", null),
            Contact(OLYA, "Оля", null),
            Contact(DIMA, "Дима", null),
            Contact(GHOST, DELETED_NICK, null, isDeleted = true),
        )

        // ME is added after the contacts, so the current user's nickname resolves too; on a
        // duplicate key the right-hand pair would win.
        val nicks = contacts.associate { it.userId to it.nickname } + (ME to me.nickname)

        // --- Диалог с Леной: полный набор тел сообщений ---
        val lena = demoMessages(nicks, CHAT_LENA, base - 2 * DAY, arrayOf(
            Triple("m-l1", LENA, MessageBody.Text("Привет! Как дела?")),
            Triple("m-l2", ME, MessageBody.Text("Отлично, а у тебя?")),
            // фото загружено: превью + оригинал на диске
            Triple(MSG_PHOTO_READY, LENA, MessageBody.Media(
                media = demoMedia(MediaKind.PHOTO, 1_200_000),
                caption = "Смотри, какой закат",
            )),
            // фото есть только превью: доступен явный запрос докачки
            Triple(MSG_PHOTO_NOT_DOWNLOADED, LENA, MessageBody.Media(
                media = demoMedia(MediaKind.PHOTO, 6_300_000),
                caption = null,
            )),
            // видео в процессе скачивания
            Triple(MSG_VIDEO_DOWNLOADING, LENA, MessageBody.Media(
                media = demoMedia(MediaKind.VIDEO, 24_000_000),
                caption = "С дачи",
            )),
            // вложение недоступно: видно только превью
            Triple(MSG_PHOTO_UNAVAILABLE, LENA, MessageBody.Media(
                media = demoMedia(MediaKind.PHOTO, 2_000_000),
                caption = null,
            )),
            Triple("m-l3", ME, MessageBody.Text("Завтра в 10 у метро")),
            Triple("m-l4", LENA, MessageBody.Text("Встречаемся в 11, я опоздаю")),
            Triple("m-l5", LENA, MessageBody.Deleted),
            // событие смены ключа безопасности
            Triple("m-l6", null, MessageBody.System(SystemEvent.KeyChanged(LENA, "Лена"))),
            Triple("m-l7", ME, MessageBody.Text("Ок, понял")),
            // исходящее не доставлено
            Triple("m-l8", ME, MessageBody.Text("Это сообщение не ушло")),
            // ждёт восстановления связи
            Triple(MSG_VIDEO_UPLOADING, ME, MessageBody.Media(
                media = demoMedia(MediaKind.VIDEO, 18_000_000),
                caption = "Отправляю видео",
            )),
            Triple("m-l9", ME, MessageBody.Text("А это ждёт связи")),
        )) { _, m ->
            when (m.id) {
                // ответ на приветствие Лены
                "m-l2" -> m.copy(replyTo = ReplyPreview("m-l1", "Лена", "Привет! Как дела?"))
                // пересланное сообщение
                "m-l3" -> m.copy(status = MessageStatus.DELIVERED, forwardedFrom = "Миша")
                // отредактированное сообщение
                "m-l4" -> m.copy(edited = true)
                // переданное, но ещё не доставленное исходящее
                "m-l7" -> m.copy(status = MessageStatus.SENT)
                "m-l8" -> m.copy(status = MessageStatus.FAILED)
                "m-l9", MSG_VIDEO_UPLOADING -> m.copy(status = MessageStatus.PENDING)
                else -> m
            }
        }

        // Misha's chat starts five hours back, so the third message m-m3 is at base minus 4 h 40
        // min.
        val misha = demoMessages(nicks, CHAT_MISHA, base - 5 * HOUR, arrayOf(
            Triple("m-m1", MISHA, MessageBody.Text("Ты видел новости?")),
            Triple("m-m2", ME, MessageBody.Text("Ещё нет")),
            Triple("m-m3", MISHA, MessageBody.Text("Позвони, как сможешь")),
        ))

        // The key-change event has a null sender, so it is neither outgoing nor authored and keeps
        // status RECEIVED.
        val olya = demoMessages(nicks, CHAT_OLYA, base - 3 * DAY, arrayOf(
            Triple("m-o1", null, MessageBody.System(SystemEvent.KeyChanged(OLYA, "Оля"))),
            Triple("m-o2", OLYA, MessageBody.Text("Новый телефон, старый утонул")),
        ))

        // The lambda only touches the outgoing m-f5, lowering it from READ to DELIVERED. The start
        // of base - DAY equals familyInfo's createdAtMs.
        val family = demoMessages(nicks, CHAT_FAMILY, base - DAY, arrayOf(
            Triple("m-f1", null, MessageBody.System(SystemEvent.GroupCreated("Саша", "Семья"))),
            Triple("m-f2", null, MessageBody.System(SystemEvent.MembersAdded("Саша", listOf("Лена", "Миша", "Оля")))),
            Triple("m-f3", LENA, MessageBody.Text("Всем привет!")),
            Triple("m-f4", MISHA, MessageBody.Text("Кто едет на дачу в субботу?")),
            Triple("m-f5", ME, MessageBody.Text("Я еду")),
        )) { _, m -> if (m.outgoing) m.copy(status = MessageStatus.DELIVERED) else m }

        // Starts 20 days back, inside the 60-day lifetime given for this group in oldInfo.
        val old = demoMessages(nicks, CHAT_OLD_GROUP, base - 20 * DAY, arrayOf(
            Triple("m-g1", DIMA, MessageBody.Text("Проект закрыт, всем спасибо")),
            Triple("m-g2", null, MessageBody.System(SystemEvent.YouWereRemoved)),
        ))

        // The member list mirrors the MembersAdded event in the family chat (Лена, Миша, Оля) plus
        // ME as ADMIN, which is also myRole.
        val familyInfo = GroupInfo(
            FAMILY_GROUP,
            name = "Семья",
            avatarFile = null,
            members = listOf(
                GroupMember(ME, "Саша", null, GroupRole.ADMIN, true),
                GroupMember(LENA, "Лена", null, GroupRole.MEMBER, false),
                GroupMember(MISHA, "Миша", null, GroupRole.MEMBER, false),
                GroupMember(OLYA, "Оля", null, GroupRole.MEMBER, false),
            ),
            myRole = GroupRole.ADMIN,
            isMember = true,
            createdAtMs = base - DAY,
        )
        // myRole is null and isMember is false because the user was removed, matching the
        // YouWereRemoved event in that chat.
        val oldInfo = GroupInfo(
            OLD_GROUP,
            name = "Старый проект",
            avatarFile = null,
            members = listOf(
                GroupMember(DIMA, "Дима", null, GroupRole.ADMIN, false),
                GroupMember(OLYA, "Оля", null, GroupRole.MEMBER, false),
            ),
            myRole = null,
            isMember = false,
            createdAtMs = base - 60 * DAY,
        )

        // Unread counts, the forever mute on Misha and Lena's typing indicator are set per chat
        // here. Every chat except the old group keeps the summary as demoChat builds it.
        val chats = listOf(
            demoChat(base, CHAT_LENA, "Лена", lena, unread = 2, typing = listOf("Лена")),
            demoChat(base, CHAT_MISHA, "Миша", misha, unread = 1, mutedUntilMillis = ChatSummary.MUTED_FOREVER),
            demoChat(base, CHAT_OLYA, "Оля", olya),
            demoChat(base, CHAT_FAMILY, "Семья", family, unread = 2),
            // неактивная группа
            demoChat(base, CHAT_OLD_GROUP, "Старый проект", old).let {
                // The user was removed, so the chat is no longer writable, as in oldInfo.
                it.copy(summary = it.summary.copy(isMember = false))
            },
        )

        // Sizes match the media sizes in Lena's messages; for example the download shows 9_000_000
        // of 24_000_000 bytes (37.5 %) and the upload 4_000_000 of 18_000_000. NotDownloaded
        // carries the photo's full 6_300_000.
        val transfers = mapOf(
            MSG_PHOTO_READY to MediaTransferState.Ready(demoFile),
            MSG_PHOTO_NOT_DOWNLOADED to MediaTransferState.NotDownloaded(6_300_000),
            MSG_VIDEO_DOWNLOADING to MediaTransferState.Downloading(9_000_000, 24_000_000),
            MSG_PHOTO_UNAVAILABLE to MediaTransferState.Unavailable,
            MSG_VIDEO_UPLOADING to MediaTransferState.Uploading(4_000_000, 18_000_000),
        )

        // Entries run from one hour to five days before base, newest first. Only the two ANSWERED
        // calls have a non-zero last field (754 and 1800), and cl-4 is the only call with two
        // peers.
        val callLog = listOf(
            CallLogEntry("cl-1", "c-1", listOf(demoPeer(nicks, LENA)), CallDirection.INCOMING,
                false, CallOutcome.MISSED, base - HOUR, 0),
            CallLogEntry("cl-2", "c-2", listOf(demoPeer(nicks, MISHA)), CallDirection.OUTGOING,
                true, CallOutcome.ANSWERED, base - DAY, 754),
            CallLogEntry("cl-3", "c-3", listOf(demoPeer(nicks, OLYA)), CallDirection.INCOMING,
                false, CallOutcome.DECLINED, base - 2 * DAY, 0),
            CallLogEntry("cl-4", "c-4",
                listOf(demoPeer(nicks, LENA), demoPeer(nicks, MISHA)), CallDirection.OUTGOING,
                true, CallOutcome.ANSWERED, base - 3 * DAY, 1800),
            CallLogEntry("cl-5", "c-5", listOf(demoPeer(nicks, DIMA)), CallDirection.OUTGOING,
                false, CallOutcome.NO_ANSWER, base - 4 * DAY, 0),
            CallLogEntry("cl-6", "c-6", listOf(demoPeer(nicks, DIMA)), CallDirection.OUTGOING,
                false, CallOutcome.BUSY, base - 5 * DAY, 0),
        )

        // Creation times step ten days apart, from 90 days back for ME to 40 days back for GHOST.
        // DIMA is BLOCKED and GHOST is DELETED, while the rest are ACTIVE.
        val adminUsers = listOf(
            AdminUser(ME, "sasha", "Саша", true, AccountStatus.ACTIVE, null, base - 90 * DAY, true),
            AdminUser(LENA, "lena", "Лена", false, AccountStatus.ACTIVE, "Саша", base - 80 * DAY, false),
            AdminUser(MISHA, "misha", "Миша", false, AccountStatus.ACTIVE, "Саша", base - 70 * DAY, false),
            AdminUser(OLYA, "olya", "Оля", false, AccountStatus.ACTIVE, "Лена", base - 60 * DAY, false),
            AdminUser(DIMA, "dima", "Дима", false, AccountStatus.BLOCKED, "Миша", base - 50 * DAY, false),
            AdminUser(GHOST, "ghost", DELETED_NICK, false, AccountStatus.DELETED, "Саша", base - 40 * DAY, false),
        )

        // Each invite's fourth field is its third plus three days. For i-2, created two days back,
        // that gives base + DAY, and for i-1 it gives base + 70 hours.
        val invites = listOf(
            InviteInfo("i-1", "Саша", base - 2 * HOUR, base - 2 * HOUR + 3 * DAY),
            InviteInfo("i-2", "Лена", base - 2 * DAY, base - 2 * DAY + 3 * DAY),
        )

        // Groups are keyed by raw group id, while chats carry ChatId values built from the same
        // ids.
        return World(
            me = me,
            contacts = contacts,
            chats = chats,
            groups = mapOf(FAMILY_GROUP to familyInfo, OLD_GROUP to oldInfo),
            transfers = transfers,
            callLog = callLog,
            adminUsers = adminUsers,
            invites = invites,
        )
    }

    // Один общий файл для проигрывания «загруженных» демо-вложений.
    val demoFile: File by lazy {
        // Created on first access, which is the first demo world built, and then reused by all
        // later worlds. deleteOnExit registers removal on normal JVM shutdown, and writing the
        // empty thumbnail leaves a zero-byte file; an IOException from createTempFile propagates
        // to whoever first reads demoFile.
        File.createTempFile("zvonilka-demo", ".jpg").apply {
            deleteOnExit()
            writeBytes(thumbnail)
        }
    }
}
