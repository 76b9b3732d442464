/*
 * Defines the one-way Binder contract used to drive a call app from a test. It covers registering
 * a callback binder, adding a call with a request ID, a capability list and a direction, and
 * pushing participant, raised-hand, silence and icon updates. As in the other interfaces,
 * asInterface returns the local Stub or a Proxy. Proxy writes the token and arguments and sends
 * them with FLAG_ONEWAY, and Stub.onTransact reads them back in the same order. Lists and single
 * parcelables go through the _Parcel helpers, whose null markers match what createTypedArrayList
 * and _Parcel.readTypedObject expect on the receiving side.
 */
package androidx.core.telecom.test;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.core.telecom.extensions.Capability;
import androidx.core.telecom.extensions.ParticipantParcelable;

import java.util.List;

public interface ITestAppControl extends IInterface
{
    /**
     * Token written first into every request and checked by enforceInterface before dispatch.
     */
    public static final java.lang.String DESCRIPTOR = "androidx.core.telecom.test.ITestAppControl";
abstract class Stub extends Binder implements ITestAppControl
{
    public Stub()
    {
        // Registers this object so that asInterface hands it back directly to callers in the same
        // process.
        this.attachInterface(this, DESCRIPTOR);
    }
    public static ITestAppControl asInterface(IBinder obj)
    {
        if ((obj==null)) {
            return null;
        }
        // Non-null only for a Stub in this process; otherwise the binder is wrapped in a Proxy.
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (((iin!=null)&&(iin instanceof ITestAppControl))) {
            return ((ITestAppControl)iin);
        }
        return new Stub.Proxy(obj);
    }
    @Override public IBinder asBinder()
    {
        return this;
    }

    /**
     * Seven codes, numbered 0 to 6 from FIRST_CALL_TRANSACTION; inserting a method anywhere but
     * the end shifts the later codes and breaks peers that use the old numbering.
     */
    static final int TRANSACTION_setCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_addCall = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_updateParticipants = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_updateActiveParticipant = (IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_updateRaisedHands = (IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_updateIsLocallySilenced = (IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_updateCallIcon = (IBinder.FIRST_CALL_TRANSACTION + 6);

    @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only call codes carry the token, so framework codes skip the check.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
        }
        // Framework descriptor query, answered before the switch because it is not a call code.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        switch (code)
        {
            case TRANSACTION_setCallback:
            {
                ITestAppControlCallback _arg0;
                // A null callback comes through as a null binder, and asInterface turns it into
                // null.
                _arg0 = ITestAppControlCallback.Stub.asInterface(data.readStrongBinder());

                this.setCallback(_arg0);
                break;
            }
            case TRANSACTION_addCall:
            {
                int _arg0;
                // Read order is the int ID, then the capability list, then the direction flag,
                // matching addCall in Proxy; swapping any step shifts every later read.
                _arg0 = data.readInt();

                List<Capability> _arg1;
                // Reads the count written by _Parcel.writeTypedList; -1 yields a null list, and
                // each element's 0 or 1 marker chooses between null and CREATOR.createFromParcel.
                _arg1 = data.createTypedArrayList(Capability.CREATOR);

                boolean _arg2;
                // Any nonzero int reads as true; Proxy sends 1 for an outgoing call and 0
                // otherwise.
                _arg2 = (0!=data.readInt());

                this.addCall(_arg0, _arg1, _arg2);
                break;
            }
            case TRANSACTION_updateParticipants:
            {
                List<ParticipantParcelable> _arg0;
                _arg0 = data.createTypedArrayList(ParticipantParcelable.CREATOR);

                this.updateParticipants(_arg0);
                break;
            }
            case TRANSACTION_updateActiveParticipant:
            {
                ParticipantParcelable _arg0;
                // Reads the presence marker written by _Parcel.writeTypedObject; a marker of 0
                // gives a null participant.
                _arg0 = (ITestAppControl._Parcel.readTypedObject(data,ParticipantParcelable.CREATOR));

                this.updateActiveParticipant(_arg0);
                break;
            }
            case TRANSACTION_updateRaisedHands:
            {
                List<ParticipantParcelable> _arg0;
                _arg0 = data.createTypedArrayList(ParticipantParcelable.CREATOR);

                this.updateRaisedHands(_arg0);
                break;
            }
            case TRANSACTION_updateIsLocallySilenced:
            {
                boolean _arg0;
                _arg0 = (0!=data.readInt());

                this.updateIsLocallySilenced(_arg0);
                break;
            }
            case TRANSACTION_updateCallIcon:
            {
                Uri _arg0;
                // Same marker scheme for the icon, so a null Uri from the caller arrives as null.
                _arg0 = (ITestAppControl._Parcel.readTypedObject(data,Uri.CREATOR));

                this.updateCallIcon(_arg0);
                break;
            }
            default:
            {
                // Unknown codes go to Binder, which returns false for codes it does not handle.
                return super.onTransact(code, data, reply, flags);
            }
        }
        return true;
    }
    /**
     * Client side, used when the Stub lives in another process; every method sends its request and
     * returns without waiting for the remote method to run.
     */
    private static class Proxy implements ITestAppControl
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

        @Override public void setCallback(ITestAppControlCallback callback) throws RemoteException {
            // Pooled parcel, returned in finally even when transact throws.
            Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongInterface(callback);
                mRemote.transact(Stub.TRANSACTION_setCallback, _data, null, FLAG_ONEWAY);
            }
            finally {
                _data.recycle();
            }
        }
        @Override public void addCall(int requestId, List<Capability> capabilities, boolean isOutgoing) throws RemoteException {
            Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(requestId);
                // Capabilities follow the ID; writeTypedList emits -1 for a null list, so the
                // receiver rebuilds null rather than an empty list.
                ITestAppControl._Parcel.writeTypedList(_data, capabilities, 0);
                _data.writeInt(((isOutgoing)?(1):(0)));
                // One-way with a null reply, so nothing comes back; any result must arrive through
                // the callback set by setCallback.
                mRemote.transact(Stub.TRANSACTION_addCall, _data, null, FLAG_ONEWAY);
            }
            finally {
                _data.recycle();
            }
        }
        @Override public void updateParticipants(List<ParticipantParcelable> participants) throws RemoteException {
            Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                ITestAppControl._Parcel.writeTypedList(_data, participants, 0);
                mRemote.transact(Stub.TRANSACTION_updateParticipants, _data, null, FLAG_ONEWAY);
            }
            finally {
                _data.recycle();
            }
        }
        @Override public void updateActiveParticipant(ParticipantParcelable participant) throws RemoteException {
            Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // A presence marker goes before the participant, so null can be sent.
                ITestAppControl._Parcel.writeTypedObject(_data, participant, 0);
                mRemote.transact(Stub.TRANSACTION_updateActiveParticipant, _data, null, FLAG_ONEWAY);
            }
            finally {
                _data.recycle();
            }
        }
        @Override public void updateRaisedHands(List<ParticipantParcelable> raisedHandsParticipants) throws RemoteException {
            Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                ITestAppControl._Parcel.writeTypedList(_data, raisedHandsParticipants, 0);
                mRemote.transact(Stub.TRANSACTION_updateRaisedHands, _data, null, FLAG_ONEWAY);
            }
            finally {
                _data.recycle();
            }
        }
        @Override public void updateIsLocallySilenced(boolean isLocallySilenced) throws RemoteException {
            Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(((isLocallySilenced)?(1):(0)));
                mRemote.transact(Stub.TRANSACTION_updateIsLocallySilenced, _data, null, FLAG_ONEWAY);
            }
            finally {
                _data.recycle();
            }
        }
        @Override public void updateCallIcon(Uri uri) throws RemoteException {
            Parcel _data = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                ITestAppControl._Parcel.writeTypedObject(_data, uri, 0);
                mRemote.transact(Stub.TRANSACTION_updateCallIcon, _data, null, FLAG_ONEWAY);
            }
            finally {
                _data.recycle();
            }
        }
    }
}
    /**
     * Helpers that give single parcelables and lists a wire form that can carry null and that
     * Parcel's own typed readers can read; they are used by both Proxy and Stub.
     */
    class _Parcel {
        private static <T> T readTypedObject(
                Parcel parcel,
                android.os.Parcelable.Creator<T> c) {
            // Any nonzero marker means an object follows, and the Creator then reads the fields
            // that writeToParcel wrote.
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeTypedObject(
                Parcel parcel, T value, int parcelableFlags) {
            // Marker 1 followed by the object's fields, or a lone 0 for null; readTypedObject
            // reverses exactly this.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        private static <T extends Parcelable> void writeTypedList(
                Parcel parcel, List<T> value, int parcelableFlags) {
            // -1 is the count that createTypedArrayList treats as a null list, distinct from 0 for
            // an empty one.
            if (value == null) {
                parcel.writeInt(-1);
            } else {
                // For example, a list [p, null] writes 2, then 1 followed by p's fields, then 0
                // for the null element.
                int n = value.size();
                parcel.writeInt(n);
                int i = 0;
                // Each element goes through writeTypedObject, so null entries are encoded instead
                // of reaching writeToParcel.
                while (i < n) {
                    ITestAppControl._Parcel.writeTypedObject(parcel, value.get(i), parcelableFlags);
                    i++;
                }
            }
        }

    }
    /**
     * Because the call is one-way, an exception thrown by the implementation is not returned to
     * the caller.
     */
    public void setCallback(ITestAppControlCallback callback) throws RemoteException;
    /**
     * A null capabilities list is sent as count -1 and received as a null list, not an empty one.
     */
    void addCall(int clientRequestId, List<Capability> capabilities, boolean isOutgoing) throws RemoteException;
    void updateParticipants(List<ParticipantParcelable> participants) throws RemoteException;
    /**
     * participant may be null; the presence marker carries the null across.
     */
    void updateActiveParticipant(ParticipantParcelable participant) throws RemoteException;
    void updateRaisedHands(List<ParticipantParcelable> raisedHandsParticipants) throws RemoteException;
    void updateIsLocallySilenced(boolean isLocallySilenced) throws RemoteException;
    void updateCallIcon(Uri uri) throws RemoteException;
    /**
     * No-op methods, and asBinder returns null, so this object carries no Binder identity.
     */
    class Default implements ITestAppControl
    {
        @Override public void setCallback(ITestAppControlCallback callback) throws RemoteException {}
        @Override public void addCall(int clientRequestId, List<Capability> capabilities, boolean isOutgoing) throws RemoteException {}
        @Override public void updateParticipants(List<ParticipantParcelable> participants) throws RemoteException {}
        @Override public void updateActiveParticipant(ParticipantParcelable participant) throws RemoteException {}
        @Override public void updateRaisedHands(List<ParticipantParcelable> raisedHandsParticipants) throws RemoteException {}
        @Override public void updateIsLocallySilenced(boolean isLocallySilenced) throws RemoteException {}
        @Override public void updateCallIcon(Uri uri) throws RemoteException {}
        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }
}
