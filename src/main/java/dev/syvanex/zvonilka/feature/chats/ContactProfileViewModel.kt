package dev.syvanex.zvonilka.feature.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.syvanex.zvonilka.client.core.api.ChatId
import dev.syvanex.zvonilka.client.core.api.ChatSummary
import dev.syvanex.zvonilka.client.core.api.Clock
import dev.syvanex.zvonilka.client.core.api.Contact
import dev.syvanex.zvonilka.client.core.api.ZvonClient
import dev.syvanex.zvonilka.client.core.api.getValueOrNull
import dev.syvanex.zvonilka.crypto.SafetyNumber

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the contact-profile sheet: the contact, their Safety Number (sliced into readable
 * groups here), and helpers for opening a direct chat or muting just that thread.
 */
class ContactProfileViewModel(
  private val client: ZvonClient,
  val userId: String,
  private val clock: Clock,
) : ViewModel() {

  /** The contact from the directory; null until it resolves. */
  val contact: StateFlow<Contact?> =
    client.directory.contact(userId).stateIn(viewModelScope, Eager, null)

  /** The direct chat with this contact; null until it resolves. */
  val chat: StateFlow<ChatSummary?> =
    client.chats.chat(ChatId.dm(userId)).stateIn(viewModelScope, Eager, null)

  /**
   * Null until the safety number has been fetched and grouped.
   */
  private val _safety = MutableStateFlow<List<String>?>(null)
  val safety: StateFlow<List<String>?> = _safety.asStateFlow()

  init {
    viewModelScope.launch {
      // Stays null if the safety-number lookup fails or is still pending, so the sheet can't tell
      // failure from loading. On success the raw number is split with SafetyNumber.groups.
      _safety.value = client.directory.safetyNumber(userId).getValueOrNull()?.let { SafetyNumber.groups(it) }
    }
  }

  fun mute(option: MuteOption) {
    viewModelScope.launch {
      // Opens the direct chat before muting it, so muting works even with no existing thread. The
      // mute end time comes from the injected clock.
      client.chats.mute(client.chats.openDm(userId), option.muteUntil(clock.nowMs()))
    }
  }

  fun openDm(then: (ChatId) -> Unit) {
    // The callback runs only once openDm returns, and it never runs if viewModelScope is cancelled
    // first.
    viewModelScope.launch { then(client.chats.openDm(userId)) }
  }
}
