/*
 * Stand-in for the SIP library's binder interface of its SipService (com.alnedex.api.ISipService),
 * which is not served. Written in the shape the AIDL tool generates (the build has no AIDL step),
 * with the one method the tree calls. The stand-in SipService returns its Stub from onBind.
 */
package com.alnedex.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISipService extends IInterface {

	/**
	 * Places a call to target (a number or SIP URI) with the account of row id accountId; options
	 * may hold "person", the callee the app looked up.
	 */
	void makeCallWithOptions(String target, int accountId, Bundle options) throws RemoteException;

	public static abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.alnedex.api.ISipService";
		static final int TRANSACTION_makeCallWithOptions = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local Stub when the binder lives in this process, else a proxy that marshals the
		 * calls; null for a null binder.
		 */
		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISipService) {
				return (ISipService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_makeCallWithOptions:
				data.enforceInterface(DESCRIPTOR);
				String target = data.readString();
				int accountId = data.readInt();
				Bundle options = data.readInt() != 0 ? data.readBundle(getClass().getClassLoader()) : null;
				makeCallWithOptions(target, accountId, options);
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISipService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void makeCallWithOptions(String target, int accountId, Bundle options) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(target);
					data.writeInt(accountId);
					if (options != null) {
						data.writeInt(1);
						data.writeBundle(options);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_makeCallWithOptions, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
