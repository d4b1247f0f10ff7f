/*
 * Static helpers that copy an HTTP resource to a local file, compute a file's CRC32 as eight
 * upper-case hex digits, and read a remote resource's Content-Length header. The three methods
 * share no state and can be called in any order. Failures are logged and reported through return
 * values: false, null, or whatever length was read so far.
 */
package com.dallario.tpan.ui.ctrl;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

public class UpliveHelper {

	private static final String TAG = "TpanApp.UpLiveHelper";

	/**
	 * download polls canceled() once per chunk it reads; returning true aborts the transfer.
	 */
	public static interface IDownloadObserver {
		public void onProgress(int progress, long total);

		public boolean canceled();
	}

	/**
	 * Returns true only when the server answers 200 and the whole body reaches the file at to. Any
	 * exception, including a cancel, is logged and gives false, and bytes already written stay in
	 * the file.
	 */
	public static boolean download(String url, String to, IDownloadObserver observer) {

		HttpURLConnection connection = null;
		int read = 0;

		InputStream bis = null;
		FileOutputStream bos = null;

		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			// Both the connect and the per-read waits are limited to 5 seconds.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);

			// A non-200 answer returns before the target file is opened, so an existing file is
			// left as it was; the finally block still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}

			File file = new File(to);
			File parent = file.getParentFile();
			if (parent.exists() == false) {
				parent.mkdirs();
			}

			bis = connection.getInputStream();
			bos = new FileOutputStream(file);

			byte[] buf = new byte[8192];

			while (true) {
				read = bis.read(buf);
				if (read == -1) {
					break;
				}

				// Cancellation is checked after a read and before its write, so the chunk just
				// read is dropped. The thrown exception takes the same catch path as I/O errors.
				if (observer != null && observer.canceled()) {
					throw new Exception("User Canceled Download");
				}

				bos.write(buf, 0, read);
			}

		} catch (Exception e) {
			Log.e(TAG, "DOWNLOAD PACKAGE FILE ERROR", e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
				}
			if (bos != null)
				try {
					bos.close();
				} catch (IOException e) {
				}
		}

		return true;

	}

	/**
	 * Maps the whole file read-only and feeds it to CRC32 in 8192-byte chunks, then the leftover
	 * bytes. Returns null only when the file cannot be opened.
	 */
	public static String getCrc(String fileName) {
		long cast_time = System.currentTimeMillis();

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "CALC CRC32: " + fileName + " NotFoundExceptionr", e);
			return null;
		}

		FileChannel channel = fis.getChannel();
		long size = 0;
		try {
			size = channel.size();
		} catch (IOException e) {
			Log.e(TAG, "CALC CRC32: get Channel's Size Error", e);
		}

		MappedByteBuffer mbf = null;
		try {
			mbf = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
		} catch (IOException e) {
			Log.e(TAG, "CALC CRC32: MappedByteBuffer Error", e);
		}

		byte[] tmp_buf = new byte[8192];

		CRC32 crc32 = new CRC32();
		// Only full chunks are taken while more than 8192 bytes remain. A 20000-byte file gives
		// two chunks of 16384 bytes in total, then a remainder of 3616; a file of exactly 8192
		// bytes goes wholly through the remainder branch.
		while (mbf.remaining() > tmp_buf.length) {
			mbf.get(tmp_buf);
			crc32.update(tmp_buf);
		}
		tmp_buf = null;

		// An empty file skips both the loop and the remainder, leaving the initial CRC of 0, which
		// formats as "00000000".
		int remain_len = mbf.remaining();
		if (remain_len != 0) {
			tmp_buf = new byte[remain_len];
			mbf.get(tmp_buf);
			crc32.update(tmp_buf);
		}
		tmp_buf = null;

		cast_time = System.currentTimeMillis() - cast_time;
		Log.v(TAG, "CALC CRC32: " + cast_time + " cast time (ms)");

		// %08X zero-pads to eight upper-case digits, so a CRC value of 0x1A2B gives "00001A2B".
		return String.format("%08X", crc32.getValue());
	}

	/**
	 * Runs the body once (do/while(false)) and scans the response headers for Content-Length,
	 * ignoring case. It returns 0 when the header is absent or any exception is caught and logged.
	 */
	public static int getFileLength(String addr) {
		int len = 0;
		do {
			try {
				URL url = new URL(addr);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(5000);
				conn.setRequestProperty("User-Agent", "NetFox");

				int response_code = conn.getResponseCode();
				if (response_code == HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new Exception("Unauthorized!");
				}
				System.out.println("response code = " + response_code);

				// A null key alone does not end the scan, because index 0 can hold the status line
				// with no key. The loop stops only when both the key and the value at an index are
				// null.
				for (int i = 0;; i++) {
					String key = conn.getHeaderFieldKey(i);
					if (key == null) {
						// past the last header field
						if (conn.getHeaderField(i) == null) {
							break;
						}
						continue;
					}
					if (key.equalsIgnoreCase("Content-Length")) {
						// A value that is not numeric, or is above Integer.MAX_VALUE, makes
						// parseInt throw; the catch logs it and len stays 0.
						len = Integer.parseInt(conn.getHeaderField(key));
						break;
					}
				}

				// If the header itself parses to -1 or -2, the error is logged but that value is
				// still returned, since the catch does not reset len.
				if (len == -1) {
					throw new Exception("The file's length isn't to be know! ");
				} else if (len == -2) {
					throw new Exception("The file can't be acessed. ");
				}
			} catch (Exception e) {
				Log.e(TAG, "GET FILELENGTH ERROR", e);
			}
		} while (false);

		return len;
	}

}
