/*
 * Wraps dismissDelete as a zero-argument function value bound to a ChatViewModel; invoking it
 * calls dismissDelete on that receiver.
 */
package dev.syvanex.zvonilka.feature.chats

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DismissDeleteReference(
    receiver: ChatViewModel,
) : FunctionReferenceImpl(0, receiver, ChatViewModel::class.java, "dismissDelete", "dismissDelete()V", 0),
    () -> Any? {
    override fun invoke() {
        (this.receiver as ChatViewModel).dismissDelete()
    }
}
