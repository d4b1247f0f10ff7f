/*
 * Defines the result notifications a service sends back to a client, and the Binder code that
 * carries them between processes. A sender holds an ICallBack obtained from Stub.asInterface. When
 * the receiver lives in another process, that object is a Proxy, which packs each call's arguments
 * into a Parcel and sends it as a one-way transaction tagged with a TRANSACTION_ code. On the
 * receiving side, Binder calls onTransact on the concrete subclass of Stub, which reads the
 * arguments back in the same order and calls the matching method on itself. Both sides depend on
 * the shared DESCRIPTOR, on the numbering of the transaction codes and on the exact write and read
 * order for each method.
 */
package com.dallario.tpan.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
  系統透過callback回傳執行結果
	多數callback的第一個參數為系統通知狀態碼（如：int　ret_code）
 */
public interface ICallBack extends IInterface {
	/** 登入，系統透過此callback回傳執行結果
	* @param ret_code 系統通知狀態碼
	* @param session_id session_id
	* @param sid sid
	* @param passport passport
	* @param userStatus 使用者狀態
	* @throws RemoteException */
	public void onLogin(int ret_code, String session_id, String sid, String passport, int userStatus)
			throws RemoteException;

	/** 本地端Service自動執行重新登入後，系統透過此callback回傳執行結果  
	* @param ret_code 系統通知狀態碼
	* @throws RemoteException */
	public void onReLogin(int ret_code) throws RemoteException;

	/** 登出 
	 * @param bLogoutSuccess 是否登出成功 true:成功 false:失敗
	 * @throws RemoteException */
	public void onLogout(boolean bLogoutSuccess) throws RemoteException;

	/** 註冊
	 * @param ret_code 系統通知狀態碼
	 * @param message 訊息
	 * @throws RemoteException */
	public void onRegister(int ret_code, String message)
			throws RemoteException;

	/** 列出指定目錄所有檔案
	 * @param bytes 檔案資訊位元陣列
	 * @throws RemoteException */
	public void onList(byte[] bytes) throws RemoteException;

	/** 取得儲存空間資訊
	 * @param ret_code 系統通知狀態碼
	 * @param bytes 雲端空間資訊位元陣列
	 * @throws RemoteException */
	public void onGetSpace(int ret_code, byte[] bytes) throws RemoteException;

	/** 下載檔案
	 * @param ret_code 系統通知狀態碼
	 * @param file_path file_path
	 * @param request_code 下載要求編號
	 * @param thumb_type 0 = Large / 1 = small
	 * @throws RemoteException */
	public void onDownload(int ret_code, String file_path, int request_code,int thumb_type)
			throws RemoteException;

	/** 取得下載狀態（下載大檔時，可以知道下載的進度）
	 * @param block_size 傳送的片段大小
	 * @param download_size 已下載完成的大小
	 * @param total_size 總傳送大小
	 * @param request_code 下載要求編號
	 * @param thumb_type 0 = Large / 1 = small
	 * @throws RemoteException */
	public void onDownloadProgress(long block_size,long download_size, long total_size, int request_code,int thumb_type)
			throws RemoteException;

	/** 下載開始（下載大檔時，可以知道下載開始狀態）
	 * @param request_code 下載要求編號
	 * @throws RemoteException */
	public void onDownloadStart(int request_code) throws RemoteException;

	/**
	 * @param ret_code 系統通知狀態碼
	 * @param data data
	 * @param request_code 上傳要求編號
	 * @throws RemoteException */
	public void onUpload(int ret_code, byte[] data, int request_code)
			throws RemoteException;

	/** 取得上傳狀態（上傳大檔時，可以知道上傳的進度）
	 * @param block_size 傳送的片段大小
	 * @param upload_size 已上傳完成的大小
	 * @param total_size 總傳送大小
	 * @param request_code 上傳要求編號
	 * @throws RemoteException */
	public void onUploadProgress(long block_size, long upload_size,
			long total_size, int request_code) throws RemoteException;

	/** 上傳開始（上傳大檔時，可以知道上傳開始狀態）
	 * @param request_code 上傳要求編號
	 * @throws RemoteException */
	public void onUploadStart(int request_code) throws RemoteException;

	/** callback from kis
	 * @param ret_code 系統通知狀態碼
	 * @param file_id 檔案路徑
	 * @param request_code 要求編號
	 * @throws RemoteException */
	public void onDelete(int ret_code, String file_id, int request_code)
			throws RemoteException;

	/** 建立資料夾
	 * @param ret_code 系統通知狀態碼
	 * @param data data
	 * @throws RemoteException */
	public void onMkDir(int ret_code, byte[] data) throws RemoteException;

	/** CallBack of thumbnail downloading progress
	 * @throws RemoteException */
	public void onDownloadThumbsProgress() throws RemoteException;

	/** CallBack of downloading result
	 * @param result result
	 * @param request_code request_code
	 * @throws RemoteException */
	public void onDownloadThumbsFinish(int result, int request_code)
			throws RemoteException;

	/** callback from kis
	 * @param result result
	 * @param task_id task_id
	 * @throws RemoteException */
	public void onCompleteTask(int result, int task_id) throws RemoteException;

	/**
	 * Base class for the receiving end: a subclass supplies the callback bodies, and Binder
	 * delivers incoming transactions to onTransact, which unpacks them and calls those bodies.
	 * Because it extends Binder, an instance can itself be handed over as an IBinder through
	 * asBinder, as ICallProxy.registerCaller does with the client's callback.
	 */
	public abstract class Stub extends Binder implements ICallBack {
		/**
		 * Interface token written at the start of every outgoing Parcel and checked by
		 * enforceInterface on arrival. It must be identical on sender and receiver or each
		 * transaction is rejected, and queryLocalInterface also uses it to find the local object.
		 */
		private static final String DESCRIPTOR = "com.dallario.tpan.service.ICallBack";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface on its own binder
			// returns it, which is what lets asInterface skip the Proxy within one process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/** Cast an IBinder object into an com.dallario.tpan.service.ICallBack interface, generating a proxy
		 * if needed. */
		public static ICallBack asInterface(IBinder obj) {
			// A null binder yields a null callback rather than a Proxy wrapped around nothing.
			if ((obj == null)) {
				return null;
			}
			// Non-null only when the binder is a Stub in this process; the calls then go straight
			// to that object as ordinary synchronous Java calls, not as one-way transactions.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ICallBack))) {
				return ((ICallBack) iin);
			}
			// The binder belongs to another process, so it is wrapped and each method call becomes
			// a transaction.
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// The order of the cases does not matter, but each case must read exactly the fields,
			// types and order that the Proxy method with the same code writes, or later fields are
			// read from the wrong place.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// Answers the framework's descriptor query with the same token the Proxy writes.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onLogin: {
				// Throws if the Parcel's leading token is not DESCRIPTOR, so a transaction meant
				// for another interface never reaches the callback body.
				data.enforceInterface(DESCRIPTOR);
				int ret_code = data.readInt();
				String session_id = data.readString();

				String sid = data.readString();
				String passport = data.readString();
				int userStatus = data.readInt();
				// No reply is ever written: every Proxy method sends FLAG_ONEWAY with a null reply
				// Parcel, so the sender neither waits for this call nor sees an exception it
				// throws.
				this.onLogin(ret_code, session_id, sid, passport,userStatus);
				return true;
			}
			case TRANSACTION_onDelete: {
				data.enforceInterface(DESCRIPTOR);
				int ret_code = data.readInt();
				String file_id = data.readString();
				int request_code = data.readInt();
				this.onDelete(ret_code, file_id, request_code);
				return true;
			}
			case TRANSACTION_onReLogin: {
				data.enforceInterface(DESCRIPTOR);
				int ret_code = data.readInt();
				this.onReLogin(ret_code);
				return true;
			}
			case TRANSACTION_onLogout: {
				data.enforceInterface(DESCRIPTOR);
				// Booleans travel as ints: the Proxy writes 1 or 0, and any non-zero value reads
				// back as true, so a 2 would also mean success.
				boolean bLogoutSuccess = 0 != data.readInt();
				this.onLogout(bLogoutSuccess);
				return true;
			}
			case TRANSACTION_onRegister: {
				data.enforceInterface(DESCRIPTOR);
				int ret_code = data.readInt();
				String message = data.readString();
				this.onRegister(ret_code, message);
				return true;
			}
			case TRANSACTION_onList: {
				data.enforceInterface(DESCRIPTOR);
				byte[] bytes;
				// Reads a length-prefixed array; a null array written by writeByteArray comes back
				// as null, so onList bodies must accept a null bytes argument.
				bytes = data.createByteArray();
				this.onList(bytes);
				return true;
			}
			case TRANSACTION_onGetSpace: {
				data.enforceInterface(DESCRIPTOR);
				int ret_code = data.readInt();
				byte[] bytes = data.createByteArray();
				this.onGetSpace(ret_code, bytes);
				return true;
			}
			case TRANSACTION_onDownload: {
				data.enforceInterface(DESCRIPTOR);
				int ret_code = data.readInt();
				String file_path = data.readString();
				int request_code = data.readInt();
				// thumb_type is read after request_code because the Proxy writes it last. Both are
				// ints, so swapping the two writes or the two reads would silently exchange the
				// values, for example request 7 and thumb 1 arriving as request 1 and thumb 7.
				int thumb_type=data.readInt();
				this.onDownload(ret_code, file_path, request_code,thumb_type);
				return true;
			}
			case TRANSACTION_onDownloadProgress: {
				data.enforceInterface(DESCRIPTOR);
				// Three longs and then two ints, mirroring onDownloadProgress in the Proxy. Block
				// 4096, done 8192, total 16384, request 7 and thumb 1 arrive as the same five
				// values only if both sides keep this order.
				long block_size = data.readLong();
				long download_size = data.readLong();
				long total_size = data.readLong();
				int request_code = data.readInt();
				int thumb_type = data.readInt();
				this.onDownloadProgress(block_size, download_size, total_size,
						request_code,thumb_type);
				return true;
			}
			case TRANSACTION_onDownloadStart: {
				data.enforceInterface(DESCRIPTOR);
				int request_code = data.readInt();
				this.onDownloadStart(request_code);
				return true;
			}
			case TRANSACTION_onUpload: {
				data.enforceInterface(DESCRIPTOR);
				int ret_code = data.readInt();
				// Named data1 because data is already the incoming Parcel. The array sits between
				// the two ints, matching the Proxy's write order in onUpload.
				byte[] data1 = data.createByteArray();
				int request_code = data.readInt();
				this.onUpload(ret_code, data1, request_code);
				return true;
			}
			case TRANSACTION_onUploadProgress: {
				data.enforceInterface(DESCRIPTOR);
				long block_size = data.readLong();
				long upload_size = data.readLong();
				long total_size = data.readLong();
				int request_code = data.readInt();
				this.onUploadProgress(block_size, upload_size, total_size,
						request_code);
				return true;
			}
			case TRANSACTION_onUploadStart: {
				data.enforceInterface(DESCRIPTOR);
				int request_code = data.readInt();
				this.onUploadStart(request_code);
				return true;
			}
			case TRANSACTION_onMkDir: {
				data.enforceInterface(DESCRIPTOR);
				int ret_code = data.readInt();
				byte[] data1 = data.createByteArray();
				this.onMkDir(ret_code, data1);
				return true;
			}
			case TRANSACTION_onDownloadThumbsProgress: {
				data.enforceInterface(DESCRIPTOR);
				// No arguments follow the token, so this call carries nothing but the transaction
				// code itself.
				this.onDownloadThumbsProgress();
				return true;
			}
			case TRANSACTION_onDownloadThumbsFinish: {
				data.enforceInterface(DESCRIPTOR);
				int result = data.readInt();
				int request_code = data.readInt();
				this.onDownloadThumbsFinish(result, request_code);
				return true;
			}
			case TRANSACTION_onCompleteTask: {
				data.enforceInterface(DESCRIPTOR);
				int result = data.readInt();
				int task_id = data.readInt();
				this.onCompleteTask(result, task_id);
				return true;
			}
			}
			// Codes not handled above, including any number this side does not know, go to
			// Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Sender-side implementation used when the callback lives in another process; it keeps
		 * only the remote binder and turns each method call into one one-way transaction on that
		 * binder.
		 */
		private static class Proxy implements ICallBack {
			/**
			 * Binder of the remote Stub. Every transaction goes through it, and asBinder returns
			 * it so the same remote object can be passed on.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {

				return DESCRIPTOR;
			}

			@Override
			public void onLogin(int ret_code, String session_id,
					String sid, String passport,int userStatus)
					throws RemoteException {
				// Parcels come from a shared pool; the finally block hands this one back even when
				// transact throws.
				Parcel _data = Parcel.obtain();
				try {
					// Must be written first, since the Stub's enforceInterface reads the token
					// before any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ret_code);
					_data.writeString(session_id);
					_data.writeString(sid);
					_data.writeString(passport);
					_data.writeInt(userStatus);
					// FLAG_ONEWAY makes transact return without waiting for the receiver to run
					// onLogin, which is why the reply Parcel is null. A RemoteException can still
					// arise, for example when the receiving process has died.
					mRemote.transact(TRANSACTION_onLogin, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onReLogin(int ret_code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ret_code);
					mRemote.transact(TRANSACTION_onReLogin, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onLogout(boolean bLogoutSuccess)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Encodes true as 1 and false as 0 to match the Stub's non-zero test.
					_data.writeInt((!bLogoutSuccess) ? 0 : 1);
					mRemote.transact(TRANSACTION_onLogout, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onRegister(int ret_code, String message)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ret_code);
					_data.writeString(message);
					mRemote.transact(TRANSACTION_onRegister, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onList(byte[] bytes) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null bytes is allowed here; it is written as a null-array marker, which
					// the Stub turns back into null.
					_data.writeByteArray(bytes);
					mRemote.transact(TRANSACTION_onList, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}

			}

			@Override
			public void onGetSpace(int ret_code, byte[] bytes)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ret_code);
					_data.writeByteArray(bytes);
					mRemote.transact(TRANSACTION_onGetSpace, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDownload(int ret_code, String file_path,
					int request_code,int thumb_type) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ret_code);
					_data.writeString(file_path);
					_data.writeInt(request_code);
					_data.writeInt(thumb_type);
					// The four values go out as int, String, int, int, and the Stub's
					// TRANSACTION_onDownload case must read the same sequence.
					mRemote.transact(TRANSACTION_onDownload, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}

			}

			@Override
			public void onDownloadProgress(long block_size,
					long download_size, long total_size, int request_code,int thumb_type)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(block_size);
					_data.writeLong(download_size);
					_data.writeLong(total_size);
					_data.writeInt(request_code);
					_data.writeInt(thumb_type);
					mRemote.transact(TRANSACTION_onDownloadProgress, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDownloadStart(int request_code)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(request_code);
					mRemote.transact(TRANSACTION_onDownloadStart, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onUpload(int ret_code, byte[] data, int request_code)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ret_code);
					// The array is written between the two ints, so the receiver has to read
					// ret_code, then the array, then request_code.
					_data.writeByteArray(data);
					_data.writeInt(request_code);
					mRemote.transact(TRANSACTION_onUpload, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onUploadProgress(long block_size, long upload_size,
					long total_size, int request_code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(block_size);
					_data.writeLong(upload_size);
					_data.writeLong(total_size);
					_data.writeInt(request_code);
					mRemote.transact(TRANSACTION_onUploadProgress, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onUploadStart(int request_code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(request_code);
					mRemote.transact(TRANSACTION_onUploadStart, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDelete(int ret_code, String file_id, int request_code)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ret_code);
					_data.writeString(file_id);
					_data.writeInt(request_code);
					mRemote.transact(TRANSACTION_onDelete, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onMkDir(int ret_code, byte[] data)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(ret_code);
					_data.writeByteArray(data);
					mRemote.transact(TRANSACTION_onMkDir, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDownloadThumbsProgress() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only the interface token is sent; the receiver learns nothing beyond the
					// fact that the event occurred.
					mRemote.transact(TRANSACTION_onDownloadThumbsProgress,
							_data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDownloadThumbsFinish(int result, int request_code)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(result);
					_data.writeInt(request_code);
					mRemote.transact(TRANSACTION_onDownloadThumbsFinish, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onCompleteTask(int result, int task_id)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(result);
					_data.writeInt(task_id);
					mRemote.transact(TRANSACTION_onCompleteTask, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Transaction codes are consecutive offsets from FIRST_CALL_TRANSACTION, and sender and
		 * receiver must use the same numbers. Inserting a new callback anywhere but after
		 * onCompleteTask renumbers every later one and breaks any peer still using the old
		 * numbers.
		 */
		static final int TRANSACTION_onLogin = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_onReLogin = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onLogout = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onRegister = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onList = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onGetSpace = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_onDownload = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onDownloadProgress = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_onDownloadStart = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_onUpload = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_onUploadProgress = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_onUploadStart = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_onDelete = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_onMkDir = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_onDownloadThumbsProgress = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_onDownloadThumbsFinish = (IBinder.FIRST_CALL_TRANSACTION + 15);
		/**
		 * This is the highest code in use, FIRST_CALL_TRANSACTION + 16, giving 17 callbacks
		 * numbered 0 to 16 above the base.
		 */
		static final int TRANSACTION_onCompleteTask = (IBinder.FIRST_CALL_TRANSACTION + 16);
	}
}
