/*
 * Carries call-participant state to a listener over one-way Binder calls: the full participant
 * array, the active participant ID, the IDs with raised hands, and a closing sync signal.
 * Stub.asInterface turns a binder into either the local Stub or a Proxy. Proxy writes the token
 * and arguments and sends them with FLAG_ONEWAY, and Stub.onTransact reads them back in the same
 * order before dispatching. finishSync hands over an IParticipantActions binder, which the
 * receiver converts with IParticipantActions.Stub.asInterface so it can send hand-raise and kick
 * requests back to the sender.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener that receives participant state updates and the end of the initial sync.
 */
public interface IParticipantStateListener extends IInterface
{
    /**
     * Token written at the start of every request and checked by enforceInterface in onTransact.
     */
    public static final java.lang.String DESCRIPTOR = "androidx.core.telecom.extensions.IParticipantStateListener";
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IParticipantStateListener
    {
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registers this object so that asInterface returns it directly to callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an androidx.core.telecom.extensions.IParticipantStateListener interface,
         * generating a proxy if needed.
         */
        public static IParticipantStateListener asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // Non-null only for a Stub in this process; a binder from another process gets wrapped
            // in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IParticipantStateListener))) {
                return ((IParticipantStateListener)iin);
            }
            return new Stub.Proxy(obj);
        }
        @Override public IBinder asBinder()
        {
            return this;
        }

        /**
         * Four codes, at offsets 0 to 3 from FIRST_CALL_TRANSACTION; both ends must assign them
         * identically, so new methods belong after the last one.
         */
        static final int TRANSACTION_updateParticipants = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_updateActiveParticipant = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_updateRaisedHandsAction = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_finishSync = (IBinder.FIRST_CALL_TRANSACTION + 3);

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes carry the token written by Proxy, so only they are checked.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Descriptor query from the framework, answered before the switch because it is not a
            // call code.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code)
            {
                case TRANSACTION_updateParticipants:
                {
                    ParticipantParcelable[] _arg0;
                    // createTypedArray reads the length first; the -1 that writeTypedArray emits
                    // for a null array yields null rather than an empty array.
                    _arg0 = data.createTypedArray(ParticipantParcelable.CREATOR);

                    this.updateParticipants(_arg0);
                    break;
                }
                case TRANSACTION_updateActiveParticipant:
                {
                    String _arg0;
                    // A null ID written by writeString arrives as null, so implementations must
                    // accept that there may be no active participant.
                    _arg0 = data.readString();

                    this.updateActiveParticipant(_arg0);
                    break;
                }
                case TRANSACTION_updateRaisedHandsAction:
                {
                    String[] _arg0;
                    // Same null rule as the participant array: a null String[] passed to
                    // writeStringArray comes back as null.
                    _arg0 = data.createStringArray();

                    this.updateRaisedHandsAction(_arg0);
                    break;
                }
                case TRANSACTION_finishSync:
                {
                    IParticipantActions _arg0;
                    // Becomes the local Stub when the sender is in this process, and otherwise a
                    // Proxy that sends hand-raise and kick requests back to the sender; a null
                    // binder stays null.
                    _arg0 = IParticipantActions.Stub.asInterface(data.readStrongBinder());

                    // Calls from one proxy to this binder are one-way and arrive in the order
                    // sent, so updates sent before finishSync are handled before it.
                    this.finishSync(_arg0);
                    break;
                }
                default:
                {
                    // Unknown codes are left to Binder, which returns false for codes it does not
                    // handle.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }
        private static class Proxy implements IParticipantStateListener
        {
            private IBinder mRemote;
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            @Override public IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override public void updateParticipants(ParticipantParcelable[] participants) throws RemoteException {
                // Pooled parcel, returned in finally even when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flags value 0 requests no special write behaviour, such as
                    // PARCELABLE_WRITE_RETURN_VALUE, from each element.
                    _data.writeTypedArray(participants, 0);
                    // Sent one-way with a null reply, so the call returns without waiting for the
                    // listener to run.
                    mRemote.transact(Stub.TRANSACTION_updateParticipants, _data, null, FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public void updateActiveParticipant(String activeParticipantId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(activeParticipantId);
                    mRemote.transact(Stub.TRANSACTION_updateActiveParticipant, _data, null, FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public void updateRaisedHandsAction(String[] participantIds) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(participantIds);
                    mRemote.transact(Stub.TRANSACTION_updateRaisedHandsAction, _data, null, FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public void finishSync(IParticipantActions cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the actions object as a binder, so the receiver gets an object it can
                    // call back into rather than a copy.
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_finishSync, _data, null, FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
        }
    }
    /**
     * Updates the participants of the call.
     *
     * @param participants the current participants
     */
    void updateParticipants(ParticipantParcelable[] participants) throws RemoteException;

    /**
     * Updates the active participant.
     *
     * @param activeParticipantId the ID of the active participant
     */
    void updateActiveParticipant(String activeParticipantId) throws RemoteException;

    /**
     * Updates the participants whose hands are raised.
     *
     * @param participantIds the IDs of the participants with raised hands
     */
    void updateRaisedHandsAction(String[] participantIds) throws RemoteException;

    /**
     * Signals that the initial sync is finished and provides the actions that can be performed
     * on participants.
     *
     * @param cb used to perform actions on participants
     */
    void finishSync(androidx.core.telecom.extensions.IParticipantActions cb) throws RemoteException;

    /** Default implementation for IParticipantStateListener. */
    public static class Default implements IParticipantStateListener
    {
        /**
         * No-op methods, and asBinder returns null, so this object carries no Binder identity.
         */
        @Override public void updateParticipants(ParticipantParcelable[] participants) throws RemoteException {}
        @Override public void updateActiveParticipant(String activeParticipantId) throws RemoteException {}
        @Override public void updateRaisedHandsAction(String[] participantIds) throws RemoteException {}
        @Override public void finishSync(IParticipantActions cb) throws RemoteException {}
        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }
}
