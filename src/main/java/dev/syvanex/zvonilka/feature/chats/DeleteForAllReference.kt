/*
 * Wraps deleteForAll as a zero-argument function value bound to a ChatViewModel; invoking it calls
 * deleteForAll on that receiver.
 */
package dev.syvanex.zvonilka.feature.chats

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteForAllReference(
    receiver: ChatViewModel,
) : FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "deleteForAll", "deleteForAll()V", 0),
    () -> Any? {
    override fun invoke() {
        (this.receiver as ChatViewModel).deleteForAll()
    }
}
