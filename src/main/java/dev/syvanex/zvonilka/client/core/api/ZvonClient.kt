/*
 * Gathers a client's observable state and feature APIs; session and connection are StateFlows that
 * always hold a current value, while events is a plain Flow.
 */
package dev.syvanex.zvonilka.client.core.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ZvonClient {
    val session: StateFlow<SessionState>
    val connection: StateFlow<ConnectionState>
    val events: Flow<ClientEvent>

    val auth: AuthApi
    val chats: ChatsApi
    val groups: GroupsApi
    val calls: CallsApi
    val media: MediaApi
    val backup: BackupApi
    val push: PushApi
    val app: AppApi
    val directory: DirectoryApi
    val admin: AdminApi
}
