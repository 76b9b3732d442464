package dev.syvanex.zvonilka.feature.media

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.MediaTransferState
import dev.syvanex.zvonilka.client.core.api.Message
import dev.syvanex.zvonilka.client.core.api.MessageBody
import dev.syvanex.zvonilka.client.core.api.MessageMedia
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.io.File

/** The media viewer's view-model. It pages one chat's media messages. */
class MediaViewerViewModel(
    private val client: ZvonClient,
    chatId: ChatId?,
) : ViewModel() {
  /**
   * One chat's messages, filtered to those with a media body. Without a chat, the flow is empty.
   */
  val media: Flow<PagingData<Message>> = (chatId?.let { client.chats.messages(it) } ?: emptyFlow())
    .map { page -> page.filter { it.body is MessageBody.Media } }
    .cachedIn(viewModelScope)

  /** The transfer state of [messageId]'s media. */
  fun transfer(messageId: String): Flow<MediaTransferState> = client.media.transfer(messageId)

  /** Start fetching [messageId]'s media in the view-model's scope. */
  fun download(messageId: String) {
    // The download runs in viewModelScope, so it is cancelled when the view-model is cleared; a
    // viewer closed mid-transfer stops its fetch. Callers get no result here and should watch
    // progress through transfer for the same id.
    viewModelScope.launch { client.media.download(messageId) }
  }

  /** The local file behind [messageId]'s media. */
  suspend fun localFile(messageId: String): File? = client.media.localFile(messageId)

  /** Saves [messageId]'s media to the gallery and toasts the outcome. */
  suspend fun save(messageId: String, media: MessageMedia?, context: Context) =
    saveMediaNow(this, messageId, media, context)
}
