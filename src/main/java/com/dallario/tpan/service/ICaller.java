/*
 * Declares the requests a client makes of the service and carries them over Binder IPC, with Proxy
 * as the calling side and Stub as the receiving side. A Proxy method writes the interface token
 * and then its arguments into a Parcel in declaration order, transacts with that method's code and
 * reads the reply. Stub.onTransact checks the token, reads the arguments back in the same order,
 * calls the implementing method and writes a no-exception header followed by any return value.
 * Most calls are void and only confirm delivery; the four getters, getFileUriString and the three
 * _sync calls return a value in the reply.
 */
package com.dallario.tpan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/** Requests a client sends to the service; results come back through ICallBack. */
public interface ICaller extends IInterface {

	/**
	 * Returns a string from the service in one round trip; like the folder getters below, it takes
	 * no arguments, so its request Parcel holds only the interface token.
	 */
	public String getId() throws RemoteException;

	/**
	 * Each folder getter returns a string read from the reply; a null written by the service comes
	 * back as null.
	 */
	public String getPublicCacheFolder() throws RemoteException;

	public String getUserCacheFolder() throws RemoteException;

	public String getUserStorageFolder() throws RemoteException;

	/**
	 * Sends email and password as two strings in that order; the call returns nothing, so the
	 * login outcome is not in its reply.
	 */
	public void login(String email, String password) throws RemoteException;

	public void relogin(String session, String username) throws RemoteException;

	public void logout() throws RemoteException;

	/**
	 * Sends username and both password strings unchanged; the interface itself does not compare
	 * password and password2.
	 */
	public void register(String username, String password, String password2) throws RemoteException;

	public void getspace() throws RemoteException;

	public void list(String folder_id) throws RemoteException;

	/**
	 * Returns once the service has received the request. request_code is the handle that
	 * cancel_download later takes, so the caller chooses it and must keep it.
	 */
	public void download_file(int request_code, String parent_id, String file_id, String file_path, int thumb_type) throws RemoteException;

	/**
	 * Takes the same arguments as download_file, but the service replies with an int, so the
	 * calling thread waits until the implementation returns that value.
	 */
	public int download_file_sync(int request_code, String parent_id, String file_id, String file_path, int thumb_type) throws RemoteException;

	public void cancel_download(int request_code) throws RemoteException;

	/**
	 * Takes a caller-chosen request_code that cancel_upload can later name; parent_id and
	 * file_path are sent as strings.
	 */
	public void upload_file(int request_code, String parent_id, String file_path) throws RemoteException;

	public void cancel_upload(int request_code) throws RemoteException;

	/**
	 * option is passed through as a plain int; its meaning lies with the implementation.
	 */
	public void delete(int request_code, String file_id, int option) throws RemoteException;

	public void mkdir(String parent_id, String folder_name) throws RemoteException;

	public int download_thumb_sync(String file_id, String target_path, int thumb_type) throws RemoteException;

	/**
	 * files_info travels through Parcel.writeMap and comes back as a HashMap, so its keys and
	 * values must be types a Parcel can write and the receiving class loader can load.
	 */
	public void download_thumbs(int request_code, Map files_info, String target_folder, int thumb_type) throws RemoteException;

	public int download_thumbs_sync(Map files_info, String target_folder, int thumb_type) throws RemoteException;

	/**
	 * Takes the same identifiers as download_file minus the request code, and returns a string in
	 * the reply.
	 */
	public String getFileUriString(String parent_id, String file_id, String file_path, int thumb_type) throws RemoteException;

	public void scan_newImages() throws RemoteException;

	public abstract class Stub extends Binder implements ICaller {
		/**
		 * Every Proxy call writes this first and every Stub case checks it with enforceInterface;
		 * it is also the answer to INTERFACE_TRANSACTION, so both processes must hold the same
		 * value.
		 */
		private static final String DESCRIPTOR = "com.dallario.tpan.service.ICaller";
		/** Codes follow the order of the methods above; both ends must use the same values. */
		static final int TRANSACTION_getId = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_getPublicCacheFolder = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getUserCacheFolder = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getUserStorageFolder = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_login = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_relogin = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_logout = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getspace = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_list = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_download_file = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_download_file_sync = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_cancel_download = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_upload_file = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_cancel_upload = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_delete = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_mkdir = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_download_thumb_sync = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_download_thumbs = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_download_thumbs_sync = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_getFileUriString = (IBinder.FIRST_CALL_TRANSACTION + 20);
		/**
		 * Adding a method at the end keeps every earlier code unchanged for an older peer;
		 * inserting one in the middle shifts every code after it.
		 */
		static final int TRANSACTION_scan_newImages = (IBinder.FIRST_CALL_TRANSACTION + 21);
		/** Construct the stub and attach it to the interface. */
		public Stub() {this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into an ICaller, generating a proxy if needed. */
		public static ICaller asInterface(IBinder obj) {
			// A null binder yields null rather than a proxy, so callers must check the result
			// before use.
			if ((obj == null)) {return null;}
			// queryLocalInterface finds this descriptor only when the binder is a Stub in this
			// process. In that case the object is returned directly and calls skip parceling;
			// otherwise a Proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICaller))) {return ((ICaller) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Each case must read exactly what the matching Proxy method wrote, with the same
			// types and in the same order; one read out of step misreads every later field.
			switch (code) {
			// Answers a descriptor query from the framework without checking a token or calling
			// the implementation.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getId: {
				// enforceInterface consumes the token that Proxy wrote first and throws
				// SecurityException if it names another interface. Afterwards, data is positioned
				// at the first argument.
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getId();
				// The no-exception header must come before the result, because Proxy calls
				// readException before readString.
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPublicCacheFolder: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getPublicCacheFolder();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getUserCacheFolder: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getUserCacheFolder();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getUserStorageFolder: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getUserStorageFolder();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_login: {
				data.enforceInterface(DESCRIPTOR);
				// Read in the order the login Proxy wrote them: email, then password.
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				this.login(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_relogin: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				this.relogin(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_logout: {
				data.enforceInterface(DESCRIPTOR);
				this.logout();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_register: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				this.register(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getspace: {
				data.enforceInterface(DESCRIPTOR);
				this.getspace();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_list: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				this.list(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_download_file: {
				data.enforceInterface(DESCRIPTOR);
				// Layout for download_file is request code, parent_id, file_id, file_path,
				// thumb_type. download_file_sync below uses the same layout and differs only in
				// writing an int result.
				int _arg0 = data.readInt();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				String _arg3 = data.readString();
				int _arg4 = data.readInt();
				this.download_file(_arg0, _arg1, _arg2, _arg3, _arg4);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_download_file_sync: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				String _arg3 = data.readString();
				int _arg4 = data.readInt();
				int _result = this.download_file_sync(_arg0, _arg1, _arg2, _arg3, _arg4);
				reply.writeNoException();
				// The int result follows the no-exception header, matching the Proxy's
				// readException and then readInt.
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_cancel_download: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				this.cancel_download(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_upload_file: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				this.upload_file(_arg0, _arg1, _arg2);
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
			case TRANSACTION_delete: {
				data.enforceInterface(DESCRIPTOR);
				// delete carries its request code first, like the transfer calls, followed by
				// file_id and option.
				int _arg0 = data.readInt();
				String _arg1 = data.readString();
				int _arg2 = data.readInt();
				this.delete(_arg0, _arg1, _arg2);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_mkdir: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				this.mkdir(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_download_thumb_sync: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				int _arg2 = data.readInt();
				// download_thumb_sync has no request code, so unlike download_file it cannot be
				// named by cancel_download.
				int _result = this.download_thumb_sync(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_download_thumbs: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0 = data.readInt();
				// readHashMap rebuilds the map sent by writeMap, using the class loader of the
				// implementing class to load any Parcelable or Serializable values it holds.
				Map _arg1 = data.readHashMap(getClass().getClassLoader());
				String _arg2 = data.readString();
				int _arg3 = data.readInt();
				this.download_thumbs(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_download_thumbs_sync: {
				data.enforceInterface(DESCRIPTOR);
				// Unlike download_thumbs, this case has no request code before the map, so the map
				// is the first field read.
				Map _arg0 = data.readHashMap(getClass().getClassLoader());
				String _arg1 = data.readString();
				int _arg2 = data.readInt();
				int _result = this.download_thumbs_sync(_arg0, _arg1, _arg2);
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getFileUriString: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _arg1 = data.readString();
				String _arg2 = data.readString();
				int _arg3 = data.readInt();
				String _result = this.getFileUriString(_arg0, _arg1, _arg2, _arg3);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_scan_newImages: {
				data.enforceInterface(DESCRIPTOR);
				this.scan_newImages();
				// scan_newImages has no arguments; the token check is the only read.
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above go to Binder, which handles its own system codes and returns
			// false for unknown ones.
			return super.onTransact(code, data, reply, flags);
		}

		/** Sending side: each call is a blocking two-way transaction. */
		private static class Proxy implements ICaller {
			/**
			 * Binder of the remote Stub; every method transacts on it, and asBinder returns it
			 * unchanged.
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
			public String getId() throws RemoteException {
				// Both parcels come from the platform pool and go back through recycle in the
				// finally block.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					// The token must come first so the Stub's enforceInterface reads it before any
					// argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					// A dead remote process surfaces here as a RemoteException thrown to the
					// caller.
					mRemote.transact(Stub.TRANSACTION_getId, _data, _reply, 0);
					// readException rethrows an exception the service wrote into the reply; the
					// result follows only if none was written.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					// Recycling happens even when transact or readException throws, and only after
					// the result string has been read, since recycle clears the reply.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getPublicCacheFolder() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				// Declared before try so the value read inside can be returned after the finally
				// block recycles the parcels.
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPublicCacheFolder, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getUserCacheFolder() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getUserCacheFolder, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getUserStorageFolder() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getUserStorageFolder, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void login(String email, String password) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(email);
					_data.writeString(password);
					mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void relogin(String session, String username) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written as session then username, the order the relogin case reads them.
					_data.writeString(session);
					_data.writeString(username);
					mRemote.transact(Stub.TRANSACTION_relogin, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void logout() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void register(String username, String password, String password2) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(username);
					_data.writeString(password);
					_data.writeString(password2);
					mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void getspace() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getspace, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void list(String folder_id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null folder_id is written as a null string and read back as null by the
					// Stub.
					_data.writeString(folder_id);
					mRemote.transact(Stub.TRANSACTION_list, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void download_file(int request_code, String parent_id, String file_id, String file_path, int thumb_type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Five fields in the order the download_file case reads them; thumb_type is
					// written last as an int.
					_data.writeInt(request_code);
					_data.writeString(parent_id);
					_data.writeString(file_id);
					_data.writeString(file_path);
					_data.writeInt(thumb_type);
					mRemote.transact(Stub.TRANSACTION_download_file, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int download_file_sync(int request_code, String parent_id, String file_id, String file_path, int thumb_type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(request_code);
					_data.writeString(parent_id);
					_data.writeString(file_id);
					_data.writeString(file_path);
					_data.writeInt(thumb_type);
					mRemote.transact(Stub.TRANSACTION_download_file_sync, _data, _reply, 0);
					_reply.readException();
					// The int result is read only after readException has found no error.
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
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
			public void upload_file(int request_code, String parent_id, String file_path) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(request_code);
					_data.writeString(parent_id);
					_data.writeString(file_path);
					mRemote.transact(Stub.TRANSACTION_upload_file, _data, _reply, 0);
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
					mRemote.transact(Stub.TRANSACTION_cancel_upload, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void delete(int request_code, String file_id, int option) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(request_code);
					_data.writeString(file_id);
					_data.writeInt(option);
					mRemote.transact(Stub.TRANSACTION_delete, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void mkdir(String parent_id, String folder_name) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(parent_id);
					// mkdir is void and has no request code, so its reply only confirms the
					// request was delivered.
					_data.writeString(folder_name);
					mRemote.transact(Stub.TRANSACTION_mkdir, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int download_thumb_sync(String file_id, String target_path, int thumb_type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(file_id);
					_data.writeString(target_path);
					_data.writeInt(thumb_type);
					mRemote.transact(Stub.TRANSACTION_download_thumb_sync, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void download_thumbs(int request_code, Map files_info, String target_folder, int thumb_type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(request_code);
					// writeMap writes each key and value with writeValue, so a value of a type
					// Parcel cannot marshal makes the call throw before transact.
					_data.writeMap(files_info);
					_data.writeString(target_folder);
					_data.writeInt(thumb_type);
					mRemote.transact(Stub.TRANSACTION_download_thumbs, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int download_thumbs_sync(Map files_info, String target_folder, int thumb_type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The map is the first field here because this call has no request code; the
					// Stub case reads it first to match.
					_data.writeMap(files_info);
					_data.writeString(target_folder);
					_data.writeInt(thumb_type);
					mRemote.transact(Stub.TRANSACTION_download_thumbs_sync, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getFileUriString(String parent_id, String file_id, String file_path, int thumb_type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(parent_id);
					_data.writeString(file_id);
					_data.writeString(file_path);
					_data.writeInt(thumb_type);
					mRemote.transact(Stub.TRANSACTION_getFileUriString, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void scan_newImages() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// No arguments follow the token, and the reply carries only the no-exception
					// header.
					mRemote.transact(Stub.TRANSACTION_scan_newImages, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
