/*
 * Carries a phone-number lookup across processes over a Binder. A service subclasses Stub and
 * implements searchForRemote, and clients turn the binder they receive into an EmContactsManager
 * with asInterface. Calls from another process go through Proxy, which writes the interface token
 * and number into a Parcel, transacts, and reads back a presence flag followed by a SearchPerson.
 * Stub.onTransact reads and writes the same fields in the same order, so both sides must change
 * together.
 */
package com.pelvevik.mobile.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelvevik.mobile.bean.SearchPerson;

/**
 * Contact lookup by phone number for other processes (EmRemoteService), in the shape the AIDL
 * tool generates for:
 * <pre>
 * interface EmContactsManager { SearchPerson searchForRemote(String number); }
 * </pre>
 */
public interface EmContactsManager extends IInterface {

	/**
	 * The person whose number starts with the given one; null when the lookup is not available.
	 */
	public SearchPerson searchForRemote(String number) throws RemoteException;

	public static abstract class Stub extends Binder implements EmContactsManager {
		/**
		 * The token written by Proxy and checked by enforceInterface; both ends must use the same
		 * string.
		 */
		private static final String DESCRIPTOR = "com.pelvevik.mobile.api.EmContactsManager";
		static final int TRANSACTION_searchForRemote = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			// Registering the local interface lets queryLocalInterface find this object, so
			// in-process callers skip the Parcel round trip.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, else a proxy to it.
		 */
		public static EmContactsManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof EmContactsManager) {
				return (EmContactsManager) iin;
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the system's descriptor query with the interface name.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_searchForRemote:
				// Rejects a transaction whose token does not match DESCRIPTOR before any argument
				// is read.
				data.enforceInterface(DESCRIPTOR);
				String number = data.readString();
				SearchPerson result = this.searchForRemote(number);
				reply.writeNoException();
				// A leading int tells the reader whether a SearchPerson follows: 1 followed by its
				// fields, or 0 for null.
				if (result != null) {
					reply.writeInt(1);
					result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			// Unknown codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements EmContactsManager {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public SearchPerson searchForRemote(String number) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				SearchPerson result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(number);
					mRemote.transact(Stub.TRANSACTION_searchForRemote, data, reply, 0);
					// Rethrows an exception the remote side wrote in place of its result; this
					// must come before the flag is read.
					reply.readException();
					if (reply.readInt() != 0) {
						result = SearchPerson.CREATOR.createFromParcel(reply);
					} else {
						result = null;
					}
				} finally {
					// Both parcels go back to the pool even when transact or reading throws.
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}
}
