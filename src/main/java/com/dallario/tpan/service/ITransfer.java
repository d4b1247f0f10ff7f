/*
 * Declares the queueing interface for file transfers and carries it over Binder with the same
 * pairing as ICaller. Proxy writes the token and arguments in declaration order and waits for the
 * reply; Stub checks the token, reads the arguments back and calls the implementation.
 * registerObserver sends a live binder instead of copied data, which gives the service an object
 * it can call back into. Every method is void, so no transfer result travels in a reply.
 */
package com.dallario.tpan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Queued file transfers; progress and results go to the registered observer. */
public interface ITransfer extends IInterface {

	/**
	 * The callback is passed as a binder object, so the service receives a reference to the
	 * client's object rather than a copy.
	 */
	public void registerObserver(ICallBack callback) throws RemoteException;

	/**
	 * Takes no argument, so it names no particular callback.
	 */
	public void unregisterObserver() throws RemoteException;

	/**
	 * Unlike ICaller.download_file, there is no request_code argument; file_size travels as a long
	 * and file_type as an int.
	 */
	public void download_file(String parent_id, String file_id, String file_path, long file_size, int file_type) throws RemoteException;

	/**
	 * row_id is the only extra field and is written first, ahead of the download_file fields.
	 */
	public void re_download_file(int row_id, String parent_id, String file_id, String file_path, long file_size, int file_type) throws RemoteException;

	/**
	 * download_file returns nothing, so the request_code taken here is not obtained from that
	 * call's reply.
	 */
	public void cancel_download(int request_code) throws RemoteException;

	public void upload_file(String parent_id, String file_path, long file_size) throws RemoteException;

	public void re_upload_file(int row_id, String parent_id, String file_path, long file_size) throws RemoteException;

	public void cancel_upload(int request_code) throws RemoteException;

	public abstract class Stub extends Binder implements ITransfer {
		/**
		 * Checked in every case before any argument is read.
		 */
		private static final String DESCRIPTOR = "com.dallario.tpan.service.ITransfer";
		/** Codes follow the order of the methods above; both ends must use the same values. */
		static final int TRANSACTION_registerObserver = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_unregisterObserver = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_download_file = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_re_download_file = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_cancel_download = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_upload_file = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_re_upload_file = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_cancel_upload = (IBinder.FIRST_CALL_TRANSACTION + 7);
		/** Construct the stub and attach it to the interface. */
		public Stub() {this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into an ITransfer, generating a proxy if needed. */
		public static ITransfer asInterface(IBinder obj) {
			// A null binder gives null; a binder from another process is wrapped in a Proxy.
			if ((obj == null)) {return null;}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ITransfer))) {return ((ITransfer) iin);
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
			case TRANSACTION_registerObserver: {
				data.enforceInterface(DESCRIPTOR);
				// readStrongBinder returns the binder the Proxy wrote, and
				// ICallBack.Stub.asInterface turns it into an ICallBack the implementation can
				// call.
				ICallBack _arg0 = ICallBack.Stub.asInterface(data.readStrongBinder());
				this.registerObserver(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterObserver: {
				data.enforceInterface(DESCRIPTOR);
				this.unregisterObserver();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_download_file: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				// file_size is read with readLong to match the Proxy's writeLong; reading it as an
				// int would shift file_type.
				long _arg3 = data.readLong();
				int _arg4 = data.readInt();
				this.download_file(_arg0, _arg1, _arg2, _arg3, _arg4);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_re_download_file: {
				data.enforceInterface(DESCRIPTOR);
				// row_id leads the layout here, as the re_download_file Proxy writes it.
				int _arg0 = data.readInt();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				String _arg3 = data.readString();
				long _arg4 = data.readLong();
				int _arg5 = data.readInt();
				this.re_download_file(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_cancel_download: {
				data.enforceInterface(DESCRIPTOR);
				// Both cancel calls carry just an int, so their layouts are identical and only the
				// transaction code tells them apart.
				int _arg0 = data.readInt();
				this.cancel_download(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_upload_file: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				// The upload_file layout is parent_id, file_path, then file_size as a long; there
				// is no file type.
				long _arg2 = data.readLong();
				this.upload_file(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_re_upload_file: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				long _arg3 = data.readLong();
				this.re_upload_file(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_cancel_upload: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				this.cancel_upload(_arg0);
				reply.writeNoException();
				return true;
			}
			}
			// Other codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** Sending side: each call is a blocking two-way transaction. */
		private static class Proxy implements ITransfer {
			/**
			 * Remote ITransfer binder that every call is transacted on.
			 */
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
			public void registerObserver(ICallBack callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder instead of calling asBinder on
					// null.
					_data.writeStrongBinder((callback != null) ? callback.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_registerObserver, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Recycled in finally so both pooled parcels return even if transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterObserver() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the token is sent; no callback reference goes with it.
					mRemote.transact(Stub.TRANSACTION_unregisterObserver, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void download_file(String parent_id, String file_id, String file_path, long file_size, int file_type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(parent_id);
					_data.writeString(file_id);
					_data.writeString(file_path);
					// writeLong here and readLong in the Stub must stay paired.
					_data.writeLong(file_size);
					_data.writeInt(file_type);
					mRemote.transact(Stub.TRANSACTION_download_file, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void re_download_file(int row_id, String parent_id, String file_id, String file_path, long file_size, int file_type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// row_id goes first, the order the re_download_file case reads it.
					_data.writeInt(row_id);
					_data.writeString(parent_id);
					_data.writeString(file_id);
					_data.writeString(file_path);
					_data.writeLong(file_size);
					_data.writeInt(file_type);
					mRemote.transact(Stub.TRANSACTION_re_download_file, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void cancel_download(int request_code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(request_code);
					mRemote.transact(Stub.TRANSACTION_cancel_download, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void upload_file(String parent_id, String file_path, long file_size) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(parent_id);
					_data.writeString(file_path);
					// file_size goes last, matching the readLong in the upload_file case.
					_data.writeLong(file_size);
					mRemote.transact(Stub.TRANSACTION_upload_file, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void re_upload_file(int row_id, String parent_id, String file_path, long file_size) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(row_id);
					_data.writeString(parent_id);
					_data.writeString(file_path);
					// Same order as upload_file after the leading row_id.
					_data.writeLong(file_size);
					mRemote.transact(Stub.TRANSACTION_re_upload_file, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void cancel_upload(int request_code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(request_code);
					// Only the request code crosses; the reply carries just the no-exception
					// header.
					mRemote.transact(Stub.TRANSACTION_cancel_upload, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
