/*
 * Wraps each app-server call as one blocking round trip: a method fills a protobuf request builder
 * with the session id and its arguments, opens an HttpRequest to the host plus one fixed path,
 * writes the serialized request to the output stream, submits, and parses the returned stream into
 * the matching response type. Every request sets partition 0, and optional ids fall back to the
 * root id "/". No state is shared between calls; each creates its own HttpRequest and closes it in
 * a finally block, so IOException and BadRequestException reach the caller only after the
 * connection is released.
 */
package com.dallario.tpan.action;

import com.dallario.tpan.exception.BadRequestException;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.util.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AppAction {
	/**
	 * Every endpoint URL is this host with one path constant appended, e.g. APP_HOST + LIST_PATH.
	 */
	private static final String APP_HOST = "https://app.files.example/3";
	private static final String TAG = "TpanServ.AppAction";
	
	// path
	private static final String LIST_PATH = "/list";
	private static final String GETSPACE_PATH = "/getspace";
	private static final String OPENREAD_PATH = "/openread";
	private static final String OPENWRITE_PATH = "/openwrite";
	private static final String CLOSEFILE_PATH = "/closefile";
	private static final String DELETE_PATH = "/delete";
	private static final String MKDIR_PATH = "/mkdir";
	/**
	 * Shared by open_thumb and open_thumbs, which differ only in the version field and the
	 * response type they parse.
	 */
	private static final String OPEN_THUMBS = "/openthumbs";
	private static final String INFO_PATH = "/info";

	// const value
	private static final String TPAN_ROOT_FOLDER_ID = "/";
	/**
	 * cached is sent as given, while op_time is sent only when positive, so 0 or a negative value
	 * leaves that field unset.
	 */
	public Appsvr.ListResponse list(String session_id, String folder_id, long op_time, int cached) throws IOException, BadRequestException {
		Appsvr.ListRequest.Builder builder = Appsvr.ListRequest.newBuilder();
		builder.setSessionId(session_id);
		builder.setCached(cached);
		builder.setPartition(0);
		// A null folder_id means the root, so list(sid, null, 0, 0) asks for "/" with no op time.
		if (folder_id != null) builder.setFolderId(folder_id);
		else builder.setFolderId(TPAN_ROOT_FOLDER_ID);
		if (op_time > 0) builder.setOpTime(op_time);

		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + LIST_PATH);
			Appsvr.ListRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			// Parsing happens inside the try, so the whole reply is read before the finally block
			// closes the connection.
			return Appsvr.ListResponse.parseFrom(in);
		} finally {
			// close_request always returns null, so this only clears the local reference; if the
			// constructor throws, hr is still null and nothing is closed.
			hr = close_request(hr);
		}
	}

	public Appsvr.GetSpaceResponse getspace(String session_id) throws IOException, BadRequestException {
		Appsvr.GetSpaceRequest.Builder builder = Appsvr.GetSpaceRequest.newBuilder();
		builder.setSessionId(session_id);

		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + GETSPACE_PATH);
			Appsvr.GetSpaceRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			return Appsvr.GetSpaceResponse.parseFrom(in);
		} finally {
			hr = close_request(hr);
		}
	}

	/**
	 * Same shape as list but for one item: a null file_id asks about the root "/", and op_time is
	 * added only when above zero.
	 */
	public Appsvr.InfoResponse info(String session_id, String file_id, long op_time) throws IOException, BadRequestException {
		Appsvr.InfoRequest.Builder builder = Appsvr.InfoRequest.newBuilder();
		builder.setSessionId(session_id);
		builder.setPartition(0);
		if (file_id != null) builder.setFileId(file_id);
		else builder.setFileId(TPAN_ROOT_FOLDER_ID);
		if (op_time > 0) builder.setOpTime(op_time);

		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + INFO_PATH);
			Appsvr.InfoRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			return Appsvr.InfoResponse.parseFrom(in);
		} finally {
			hr = close_request(hr);
		}
	}

	/**
	 * file_name and file_id go straight to the builder without a null check; only parent_id falls
	 * back to the root.
	 */
	public Appsvr.OpenReadResponse open_read(String session_id, String parent_id,
			String file_name, String file_id) throws IOException, BadRequestException{
		Appsvr.OpenReadRequest.Builder builder = Appsvr.OpenReadRequest.newBuilder();
		builder.setSessionId(session_id);
		builder.setFileName(file_name);
		builder.setFileId(file_id);
		builder.setPartition(0);
		if (parent_id != null) builder.setParentId(parent_id);
		else builder.setParentId(TPAN_ROOT_FOLDER_ID);

		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + OPENREAD_PATH);
			Appsvr.OpenReadRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			return Appsvr.OpenReadResponse.parseFrom(in);
		} finally {
			hr = close_request(hr);
		}
	}
	
	/**
	 * file_size is sent as given, and file_hash is optional: a null hash leaves the field unset
	 * instead of being sent.
	 */
	public Appsvr.OpenWriteResponse open_write(String session_id,
			String parent_id, String file_name, long file_size, String file_hash) throws IOException, BadRequestException {
		Appsvr.OpenWriteRequest.Builder builder = Appsvr.OpenWriteRequest.newBuilder();
		builder.setSessionId(session_id);
		builder.setFileName(file_name);
		builder.setFileSize(file_size);
		builder.setPartition(0);
		if (file_hash != null) builder.setFileHash(file_hash);
		if (parent_id != null) builder.setParentId(parent_id);
		else builder.setParentId(TPAN_ROOT_FOLDER_ID);

		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + OPENWRITE_PATH);
			Appsvr.OpenWriteRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			return Appsvr.OpenWriteResponse.parseFrom(in);
		} finally {
			hr = close_request(hr);
		}
	}

	/**
	 * option is always 1 here, unlike delete, where the caller chooses it.
	 */
	public Appsvr.CloseFileResponse close_file(Common.FileToken file_token,
			String session_id, String file_name) throws IOException, BadRequestException {
		Appsvr.CloseFileRequest.Builder builder = Appsvr.CloseFileRequest.newBuilder();
		builder.setSessionId(session_id);
		builder.setFileName(file_name);
		builder.setFileToken(file_token);
		builder.setOption(1);
		builder.setPartition(0);

		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + CLOSEFILE_PATH);
			Appsvr.CloseFileRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			return Appsvr.CloseFileResponse.parseFrom(in);
		} finally {
			hr = close_request(hr);
		}
	}

	/**
	 * The option value is passed through unchecked, and file_id gets no root fallback.
	 */
	public Appsvr.DeleteResponse delete(String session_id, String file_id, int option) throws IOException, BadRequestException {
		Appsvr.DeleteRequest.Builder builder = Appsvr.DeleteRequest.newBuilder();
		builder.setFileId(file_id);
		builder.setSessionId(session_id);
		builder.setOption(option);
		builder.setPartition(0);

		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + DELETE_PATH);
			Appsvr.DeleteRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			return Appsvr.DeleteResponse.parseFrom(in);
		} finally {
			hr = close_request(hr);
		}
	}
	
	/**
	 * parent_id gets no root fallback here, unlike list, info and the open calls; now is sent as
	 * the client time.
	 */
	public Appsvr.MkDirResponse mkdir(String session_id, String parent_id, String folder_name, long now) throws IOException, BadRequestException {
		Appsvr.MkDirRequest.Builder builder = Appsvr.MkDirRequest.newBuilder();
		builder.setSessionId(session_id);
		builder.setParentId(parent_id);
		builder.setFolderName(folder_name);
		builder.setClientTime(now);
		builder.setPartition(0);

		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + MKDIR_PATH);
			Appsvr.MkDirRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			return Appsvr.MkDirResponse.parseFrom(in);
		} finally {
			hr = close_request(hr);
		}
	}

	/**
	 * Sends a single file id with version 0 and parses the reply as OpenThumbsResponse.
	 */
	public Appsvr.OpenThumbsResponse open_thumb(String session_id, String file_id) throws IOException, BadRequestException {
		Appsvr.OpenThumbsRequest.Builder builder = Appsvr.OpenThumbsRequest.newBuilder();
		builder.setSessionId(session_id);
		builder.setPartition(0);
		builder.addFileIds(file_id);
		builder.setVersion(0);
		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + OPEN_THUMBS);
			Appsvr.OpenThumbsRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			return Appsvr.OpenThumbsResponse.parseFrom(in);
		} finally {
			hr = close_request(hr);
		}
	}

	/**
	 * Only the map's keys are sent as file ids, in HashMap iteration order rather than insertion
	 * order, and an empty map sends a request with no ids; version is 1 and the reply is parsed as
	 * OpenThumbs2Response.
	 */
	public Appsvr.OpenThumbs2Response open_thumbs(String session_id,
			HashMap<String, String> files_info) throws IOException, BadRequestException {
		Appsvr.OpenThumbsRequest.Builder builder = Appsvr.OpenThumbsRequest.newBuilder();
		builder.setSessionId(session_id);
		builder.setPartition(0);
		builder.setVersion(1);
		for (String fid : files_info.keySet()) {
			builder.addFileIds(fid);
		}

		HttpRequest hr = null;
		try {
			hr = new HttpRequest(APP_HOST + OPEN_THUMBS);
			Appsvr.OpenThumbsRequest t = builder.build();
			t.writeTo(hr.getOutputStream());
			InputStream in = hr.submit();
			return Appsvr.OpenThumbs2Response.parseFrom(in);
		} finally {
			hr = close_request(hr);
		}
	}
	
	/**
	 * Returning null lets callers write hr = close_request(hr) to close and drop the reference in
	 * one step.
	 */
	private HttpRequest close_request(HttpRequest hr) {
		if (hr != null) hr.close();
		return null;
	}
}
