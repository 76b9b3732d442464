/*
 * Wraps deleteForMe as a zero-argument function value bound to a ChatViewModel; invoking it calls
 * deleteForMe on that receiver.
 */
package dev.syvanex.zvonilka.feature.chats

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteForMeReference(
    receiver: ChatViewModel,
) : FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "deleteForMe", "deleteForMe()V", 0),
    () -> Any? {
    override fun invoke() {
        (this.receiver as ChatViewModel).deleteForMe()
    }
}
