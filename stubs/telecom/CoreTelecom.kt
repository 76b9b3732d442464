// STAND-IN for androidx.core:core-telecom under Robolectric, which has no Telecom service to add a
// call to: only the members TelecomBridge calls. A call added here lives until it is disconnected;
// the "device" has an earpiece and a speaker, and an endpoint change moves the call to the asked one.
// The app compiles against the real aar; this shadows it in tests only.
package androidx.core.telecom

import android.content.Context
import android.net.Uri
import android.os.ParcelUuid
import android.telecom.DisconnectCause
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

class CallEndpointCompat(val name: CharSequence, val type: Int, val identifier: ParcelUuid) {
    companion object {
        const val TYPE_EARPIECE = 1
        const val TYPE_BLUETOOTH = 2
        const val TYPE_WIRED_HEADSET = 3
        const val TYPE_SPEAKER = 4
    }
}

class CallAttributesCompat(
    val displayName: CharSequence,
    val address: Uri,
    val direction: Int,
    val callType: Int = CALL_TYPE_AUDIO_CALL,
    val callCapabilities: Int = 0,
    val preferredStartingCallEndpoint: CallEndpointCompat? = null,
    val isLogExcluded: Boolean? = null,
) {
    companion object {
        const val CALL_TYPE_AUDIO_CALL = 1
        const val CALL_TYPE_VIDEO_CALL = 2
    }
}

open class CallControlResult {
    class Success : CallControlResult()
    class Error(val errorCode: Int) : CallControlResult()
}

interface CallControlScope : CoroutineScope {
    val currentCallEndpoint: Flow<CallEndpointCompat>
    val availableEndpoints: Flow<List<CallEndpointCompat>>
    suspend fun answer(callType: Int): CallControlResult
    suspend fun setActive(): CallControlResult
    suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult
    suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult
}

class CallsManager(context: Context) {
    /**
     * Does nothing in this stub, unlike the library, which registers the app with the platform
     * Telecom service.
     */
    fun registerAppWithTelecom(capabilities: Int, backwardsCompatSdkUpperBound: Int = 0) = Unit

    /**
     * Never invokes the four callbacks in this stub, whereas the library calls them when the
     * platform asks the call to answer, end, go active or go inactive.
     */
    suspend fun addCall(
        callAttributes: CallAttributesCompat,
        onAnswer: suspend (callType: Int) -> Unit,
        onDisconnect: suspend (disconnectCause: DisconnectCause) -> Unit,
        onSetActive: suspend () -> Unit,
        onSetInactive: suspend () -> Unit,
        block: CallControlScope.() -> Unit,
    ) = coroutineScope {
        val call = Call(this, callAttributes.callType == CallAttributesCompat.CALL_TYPE_VIDEO_CALL)
        call.block()
        call.disconnected.await()
        coroutineContext.cancelChildren()
    }

    private class Call(scope: CoroutineScope, video: Boolean) : CallControlScope {
        override val coroutineContext: CoroutineContext = scope.coroutineContext
        val disconnected = CompletableDeferred<Unit>()
        private val earpiece = CallEndpointCompat("Телефон", CallEndpointCompat.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        private val speaker = CallEndpointCompat("Динамик", CallEndpointCompat.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        override val availableEndpoints: StateFlow<List<CallEndpointCompat>> = MutableStateFlow(listOf(earpiece, speaker))
        override val currentCallEndpoint = MutableStateFlow(if (video) speaker else earpiece)

        /**
         * Succeeds without changing any state here, unlike the library, which passes the request
         * on to Telecom.
         */
        override suspend fun answer(callType: Int): CallControlResult = CallControlResult.Success()
        override suspend fun setActive(): CallControlResult = CallControlResult.Success()
        override suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult {
            disconnected.complete(Unit)
            return CallControlResult.Success()
        }
        override suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult {
            if (endpoint !in availableEndpoints.value) return CallControlResult.Error(1)
            currentCallEndpoint.value = endpoint
            return CallControlResult.Success()
        }
    }
}
