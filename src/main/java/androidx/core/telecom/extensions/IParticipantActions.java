/*
 * Defines a one-way Binder contract with two requests: changing the local hand-raised state, and
 * removing a participant by ID. Each request carries an IActionsResultCallback binder for the
 * reply. A caller gets an IParticipantActions from Stub.asInterface, which returns the local Stub
 * when it is in the same process and otherwise wraps the binder in Proxy. Proxy writes the
 * interface token and arguments into a Parcel and sends it with FLAG_ONEWAY, so the caller never
 * waits and gets no reply parcel. Stub.onTransact reads the same fields in the same order and
 * calls the abstract method, so both sides must agree on the codes and the field order.
 */
package androidx.core.telecom.extensions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Actions that can be performed on the participants of a call: raising the hand and kicking a
 * participant. All calls are one-way; results are reported through {@link IActionsResultCallback}.
 */
public interface IParticipantActions extends IInterface
{
    /**
     * Interface token written first into every request parcel and checked in onTransact; if the
     * two processes use different strings, enforceInterface rejects the call.
     */
    public static final java.lang.String DESCRIPTOR = "androidx.core.telecom.extensions.IParticipantActions";
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IParticipantActions
    {
        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registers this object so that queryLocalInterface returns it, which lets asInterface
            // skip the proxy for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an androidx.core.telecom.extensions.IParticipantActions interface,
         * generating a proxy if needed.
         */
        public static IParticipantActions asInterface(IBinder obj)
        {
            // A null binder yields a null interface, not a proxy.
            if ((obj==null)) {
                return null;
            }
            // Non-null only when obj is a Stub living in this process; for a binder from another
            // process it is null, and a Proxy is built instead.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IParticipantActions))) {
                return ((IParticipantActions)iin);
            }
            return new Proxy(obj);
        }
        @Override public IBinder asBinder()
        {
            return this;
        }
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are shared by Proxy and onTransact, so
         * renumbering them breaks any peer that still uses the old numbers.
         */
        static final int TRANSACTION_setHandRaised = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_kickParticipant = (IBinder.FIRST_CALL_TRANSACTION + 1);

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only application call codes carry the interface token, so system codes such as
            // INTERFACE_TRANSACTION are not checked.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Answers the framework's descriptor query with DESCRIPTOR; it is handled before the
            // switch because it is not one of the call codes.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code)
            {
                case TRANSACTION_setHandRaised:
                {
                    boolean _arg0;
                    // Booleans travel as ints: Proxy writes 1 or 0, and any nonzero value reads as
                    // true.
                    _arg0 = (0!=data.readInt());

                    IActionsResultCallback _arg1;
                    // A null callback from the caller arrives as a null binder, and asInterface
                    // turns it into a null cb.
                    _arg1 = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
                    // Runs on a binder thread of this process; nothing is written to reply because
                    // the call is one-way.
                    this.setHandRaised(_arg0, _arg1);
                    break;
                }
                case TRANSACTION_kickParticipant:
                {
                    String _arg0;
                    _arg0 = data.readString();

                    IActionsResultCallback _arg1;
                    _arg1 = IActionsResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.kickParticipant(_arg0, _arg1);
                    break;
                }
                default:
                {
                    // Unknown codes go to Binder, which handles its own framework transactions and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }
        private static class Proxy implements IParticipantActions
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

            @Override public void setHandRaised(boolean handRaisedState, IActionsResultCallback cb) throws RemoteException {
                // Parcel.obtain takes a pooled parcel; the finally block returns it to the pool
                // even if transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Write order must match the reads in onTransact: token, then the flag as an
                    // int, then the callback binder.
                    _data.writeInt(((handRaisedState)?(1):(0)));
                    _data.writeStrongInterface(cb);
                    // FLAG_ONEWAY with a null reply returns once the data is handed to the driver,
                    // so a failure inside the remote method is never seen here.
                    mRemote.transact(Stub.TRANSACTION_setHandRaised, _data, null, FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }
            @Override public void kickParticipant(String participantId, IActionsResultCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(participantId);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_kickParticipant, _data, null, FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

        }
    }
    void setHandRaised(boolean handRaisedState, IActionsResultCallback cb) throws RemoteException;
    void kickParticipant(String participantId, IActionsResultCallback cb) throws RemoteException;
    /** Default implementation for IParticipantActions. */
    public static class Default implements IParticipantActions
    {

        /**
         * No-op methods, and asBinder returns null, so this object carries no Binder identity.
         */
        @Override public void setHandRaised(boolean handRaisedState, IActionsResultCallback cb) throws RemoteException {}
        @Override public void kickParticipant(String participantId, IActionsResultCallback cb) throws RemoteException {}
        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }
}
