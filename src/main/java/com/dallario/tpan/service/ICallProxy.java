/*
 * Sets up a client's callback with the service across processes. The client passes its ICallBack
 * binder to registerCaller and gets back an ICaller binder; later, unregisterCaller takes a
 * session id string. Unlike ICallBack, both methods here are synchronous transactions with a reply
 * Parcel, so the caller blocks until the receiving Stub returns and sees any exception it reports.
 */
package com.dallario.tpan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** callback which uses cross processes.
	@see com.dallario.tpan.service.ICallBack
	 */
public interface ICallProxy extends IInterface {
	
	/** registers the app callback and returns the caller for it
	@param icallback callback */
	public ICaller registerCaller(ICallBack icallback) throws RemoteException;

	/** unregisters a caller
	 * @param sessionID sessionID */
	public void unregisterCaller(String sessionID) throws RemoteException;

	public abstract class Stub extends Binder implements ICallProxy {
		private static final String DESCRIPTOR = "com.dallario.tpan.service.ICallProxy";
		static final int TRANSACTION_registerCaller = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_unregisterCaller = (IBinder.FIRST_CALL_TRANSACTION + 1);
		/** Construct the stub and attach it to the interface. */
		public Stub() {this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into an com.dallario.tpan.service.ICallProxy interface, generating a proxy
		 * if needed. */
		public static ICallProxy asInterface(IBinder obj) {
			if ((obj == null)) {return null;}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICallProxy))) {return ((ICallProxy) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCaller: {
				data.enforceInterface(DESCRIPTOR);
				ICallBack _arg0;
				// The binder read here becomes an ICallBack Proxy when the client is in another
				// process, so callbacks sent through it later travel back as one-way transactions.
				_arg0 = ICallBack.Stub.asInterface(data.readStrongBinder());
				ICaller _result = this.registerCaller(_arg0);
				// Writes the no-exception marker that the Proxy's readException consumes before it
				// reads the result binder.
				reply.writeNoException();
				// A null result is sent as a null binder rather than calling asBinder on null.
				reply.writeStrongBinder((_result != null) ? _result.asBinder()	: null);
				return true;
			}
			case TRANSACTION_unregisterCaller: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				this.unregisterCaller(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements ICallProxy {
			private IBinder mRemote;
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			@Override
			public IBinder asBinder() {return mRemote;
			}
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public ICaller registerCaller(ICallBack icallback) throws RemoteException {
				Parcel _data= Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				ICaller _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((icallback != null)	? icallback.asBinder() : null);
					// Flags 0 means a blocking call: transact waits until the Stub has filled
					// _reply.
					mRemote.transact(Stub.TRANSACTION_registerCaller, _data,_reply, 0);
					// Rethrows an exception that the receiving side reported in the reply, before
					// any result is read.
					_reply.readException();
					_result = ICaller.Stub.asInterface(_reply.readStrongBinder());
				} finally {
					// Both pooled Parcels go back in the finally block, so a failed transact or
					// readException does not leak them.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
			@Override
			public void unregisterCaller(String sessionID) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sessionID);
					mRemote.transact(Stub.TRANSACTION_unregisterCaller, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
