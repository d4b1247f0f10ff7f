package com.dallario.tpan.action;

import android.net.Uri;
import android.util.Base64;

import com.dallario.tpan.CONST;
import com.dallario.tpan.exception.BadRequestException;
import com.dallario.tpan.exception.CancelRequestException;
import com.dallario.tpan.exception.NoSpaceException;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.model.protos.Fudsvr;
import com.dallario.tpan.util.HttpRequest;
import com.dallario.tpan.util.MultipartParser;
import com.dallario.tpan.util.PhoneUtil;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Moves file data to and from the fud servers (protocol: fudsvr.proto). */
public class FudAction {
	private static final int BLOCK_SIZE = 4 * 1024 * 1024;
	private static final int BUFFER_SIZE = 64 * 1024;

	// request code -> cancel flag, one entry while a transfer runs
	private ConcurrentHashMap<Integer, Boolean> mReading = new ConcurrentHashMap<Integer, Boolean>();
	private ConcurrentHashMap<Integer, Boolean> mWriting = new ConcurrentHashMap<Integer, Boolean>();

	public interface IProgressCallBack {
		public void upload_progress(long block_size, long uploaded_size, long total_size, int request_code);

		public void download_progress(long block_size, long download_size, long total_size, int request_code, int thumb_type);

		public void download_thumbs_progress();
	}

	public FudAction() {}

	public Fudsvr.QueryResponse query(Common.FileToken token) throws IOException, BadRequestException {
		Fudsvr.QueryRequest t = Fudsvr.QueryRequest.newBuilder().setFileToken(token).build();
		HttpRequest hr = null;
		try {
			hr = new HttpRequest(fudUrl(token.getSiteId(), CONST.PATH_REQUEST_QUERY));
			t.writeTo(hr.getOutputStream());
			return Fudsvr.QueryResponse.parseFrom(hr.submit());
		} finally {
			hr = close_request(hr);
		}
	}

	/** sends the file in blocks of at most 4 MB, one WriteRequest each */
	public Fudsvr.WriteResponse write(int request_code, int fud_node_id, Common.FileToken token, File src,
			IProgressCallBack cb) throws IOException, BadRequestException, CancelRequestException {
		long total = src.length();
		long offset = 0;
		byte[] buf = new byte[(int) Math.min(BLOCK_SIZE, total)];
		Fudsvr.WriteResponse response;
		InputStream in = new FileInputStream(src);
		mWriting.put(request_code, false);
		try {
			int n;
			do {
				checkCancel(mWriting, request_code);
				n = readBlock(in, buf);
				Fudsvr.WriteRequest t = Fudsvr.WriteRequest.newBuilder().setFileToken(token)
						.setOffset(offset).setData(ByteString.copyFrom(buf, 0, n)).build();
				HttpRequest hr = null;
				try {
					hr = new HttpRequest(fudUrl(fud_node_id, CONST.PATH_REQUEST_WRITE));
					t.writeTo(hr.getOutputStream());
					response = Fudsvr.WriteResponse.parseFrom(hr.submit());
				} finally {
					hr = close_request(hr);
				}
				if (response.getError().getCode() != 0) return response;
				offset += n;
				if (cb != null) cb.upload_progress(n, offset, total, request_code);
			} while (n > 0 && offset < total);
		} finally {
			mWriting.remove(request_code);
			in.close();
		}
		return response;
	}

	public void read(int request_code, Common.FileToken token, String file_path, int thumb_type, IProgressCallBack cb)
			throws IOException, BadRequestException, CancelRequestException, NoSpaceException {
		fetch(request_code, Collections.singletonList(readUrl(token, thumb_type)), new File(file_path), thumb_type, cb);
	}

	/** legacy path: the blocks are fetched in order and appended */
	public void read(int request_code, List<String> block_urls, String file_path, IProgressCallBack cb)
			throws IOException, BadRequestException, CancelRequestException, NoSpaceException {
		fetch(request_code, block_urls, new File(file_path), 0, cb);
	}

	public Fudsvr.ReadResponse read_sync(Common.FileToken token, String target_path, int thumb_type)
			throws IOException, BadRequestException, CancelRequestException, NoSpaceException {
		fetch(null, Collections.singletonList(readUrl(token, thumb_type)), new File(target_path), thumb_type, null);
		return Fudsvr.ReadResponse.getDefaultInstance();
	}

	/** writes each thumbnail of the multipart answer to target_folder/files_info[file_id] */
	public Fudsvr.ReadThumbsResponse read_thumbs(Common.ThumbsToken thumbs_token, HashMap<String, String> files_info,
			String target_folder, int thumb_type, IProgressCallBack cb)
			throws IOException, BadRequestException, CancelRequestException, NoSpaceException {
		Fudsvr.ReadThumbsRequest t = Fudsvr.ReadThumbsRequest.newBuilder().setThumbsToken(thumbs_token)
				.setThumbType(thumb_type).build();
		File folder = new File(target_folder);
		folder.mkdirs();
		HttpRequest hr = null;
		try {
			hr = new HttpRequest(fudUrl(thumbs_token.getSiteId(), CONST.PATH_REQUEST_READ_THUMBS));
			t.writeTo(hr.getOutputStream());
			MultipartParser parser = new MultipartParser(hr.submit(), hr.getContentType());
			MultipartParser.Item item;
			while ((item = parser.next()) != null) {
				String name = files_info.get(item.getFileId());
				if (!item.isValidate() || name == null) continue;
				byte[] data = Base64.decode(item.getContent(), Base64.DEFAULT);
				if (data.length > PhoneUtil.getAvailableSize(folder)) throw new NoSpaceException();
				OutputStream out = new FileOutputStream(new File(folder, name));
				try {
					out.write(data);
				} finally {
					out.close();
				}
				if (cb != null) cb.download_thumbs_progress();
			}
		} finally {
			hr = close_request(hr);
		}
		return Fudsvr.ReadThumbsResponse.getDefaultInstance();
	}

	/** 0 when a running read was flagged, -1 when none runs under this code */
	public int cancel_read(int request_code) {
		return mReading.replace(request_code, true) != null ? 0 : -1;
	}

	public int cancel_write(int request_code) {
		return mWriting.replace(request_code, true) != null ? 0 : -1;
	}

	/** url a plain GET can fetch */
	public String getFileUri(Common.FileToken token, Integer thumb_type) {
		return HttpRequest.toServerUrl(readUrl(token, thumb_type == null ? 0 : thumb_type));
	}

	private String fudUrl(int n, String path) {
		return String.format(CONST.URL_REQUEST_FUDSVR, n) + path;
	}

	private String readUrl(Common.FileToken token, int thumb_type) {
		return fudUrl(token.getSiteId(), CONST.PATH_REQUEST_READ) + "?token=" + Uri.encode(token.getToken())
				+ "&thumb_type=" + thumb_type;
	}

	/** GETs the urls into target; request_code null: not cancelable. A failed read leaves no partial file. */
	private void fetch(Integer request_code, List<String> urls, File target, int thumb_type, IProgressCallBack cb)
			throws IOException, BadRequestException, CancelRequestException, NoSpaceException {
		target = target.getAbsoluteFile();
		if (request_code != null) mReading.put(request_code, false);
		OutputStream out = null;
		boolean done = false;
		try {
			long read = 0;
			for (String url : urls) {
				HttpRequest hr = null;
				try {
					hr = new HttpRequest(url);
					hr.changeRequestMethod2GET();
					InputStream in = hr.submit();
					long length = hr.getContentLength();
					long total = urls.size() == 1 ? length : -1;
					if (length > PhoneUtil.getAvailableSize(target)) throw new NoSpaceException();
					if (out == null) {
						target.getParentFile().mkdirs();
						out = new FileOutputStream(target);
					}
					byte[] buf = new byte[BUFFER_SIZE];
					int n;
					while ((n = in.read(buf)) != -1) {
						checkCancel(mReading, request_code);
						out.write(buf, 0, n);
						read += n;
						if (cb != null) cb.download_progress(n, read, total, request_code, thumb_type);
					}
				} finally {
					hr = close_request(hr);
				}
			}
			// a cancel flagged after the last block still counts: the read reports it, so every accepted cancel is answered
			if (request_code != null && Boolean.TRUE.equals(mReading.remove(request_code))) throw new CancelRequestException();
			done = true;
		} finally {
			if (request_code != null) mReading.remove(request_code);
			if (out != null) {
				out.close();
				if (!done) target.delete();
			}
		}
	}

	private static void checkCancel(ConcurrentHashMap<Integer, Boolean> flags, Integer request_code)
			throws CancelRequestException {
		if (request_code != null && Boolean.TRUE.equals(flags.get(request_code))) throw new CancelRequestException();
	}

	/** fills buf unless the stream ends first; returns the count */
	private static int readBlock(InputStream in, byte[] buf) throws IOException {
		int count = 0;
		int n;
		while (count < buf.length && (n = in.read(buf, count, buf.length - count)) != -1) {
			count += n;
		}
		return count;
	}

	private HttpRequest close_request(HttpRequest hr) {
		if (hr != null) hr.close();
		return null;
	}
}
