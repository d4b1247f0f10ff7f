/*
 * Talks to the login host for login, relogin and logout, each sent as a protobuf request written
 * to an HttpRequest and answered by a parsed protobuf reply, and posts a form to the register URL,
 * reading that reply as JSON. login takes the client id and user type from constants and replaces
 * the password with its Base64 MD5 digest before sending. Every call opens its own connection and
 * closes it in finally.
 */
package com.dallario.tpan.action;

import android.util.Base64;
import android.util.Log;

import com.dallario.tpan.exception.BadRequestException;
import com.dallario.tpan.model.protos.Loginsvr;
import com.dallario.tpan.util.HttpRequest;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAction {
	private static final String TAG = "ConewDiskServ.LoginAction";

	private final String LOGIN_HOST = "https://login.files.example";
	private final String LOGIN_PATH = "/login";
	private final String RELOGIN_PATH = "/relogin";
	private final String LOGOUT_PATH = "/logout";
	private final String REGISTER_HOST = "https://account.example/register/mobile?ajax=1&source=mtpan";
	private final String USER_CID = "YOUR_CLIENT_ID";
	private final int USER_TYPE = 4;

	public LoginAction() {}

	public Loginsvr.LoginResponse login(String email, String password,
			String device_id, String version) throws IOException, BadRequestException {
		Loginsvr.LoginRequest.Builder login_builder = Loginsvr.LoginRequest
				.newBuilder();
		// Every login carries the same cid and type 4; only email, password, device id and version
		// come from the caller.
		login_builder.setCid(USER_CID);
		login_builder.setType(USER_TYPE);
		login_builder.setEmail(email);
		// The builder receives only the digest from encryptPassword, not the plain password.
		login_builder.setPassword(encryptPassword(password));
		login_builder.setDeviceId(device_id);
		login_builder.setVersion(version);

		HttpRequest http_request = null;
		try {
			http_request = new HttpRequest(LOGIN_HOST + LOGIN_PATH);
			Loginsvr.LoginRequest dr = login_builder.build();
			dr.writeTo(http_request.getOutputStream());
			InputStream in = http_request.submit();
			// The reply is parsed before finally runs, so it is read while the connection is still
			// open.
			return Loginsvr.LoginResponse.parseFrom(in);
		} finally {
			close_request(http_request);
		}

	}

	public Loginsvr.ReLoginResponse relogin(String session_id)
			throws IOException, BadRequestException {

		Loginsvr.ReLoginRequest.Builder relogin_builder = Loginsvr.ReLoginRequest
				.newBuilder();
		relogin_builder.setSessionId(session_id);

		HttpRequest http_request = null;
		try {
			http_request = new HttpRequest(LOGIN_HOST + RELOGIN_PATH);
			Loginsvr.ReLoginRequest rr = relogin_builder.build();
			rr.writeTo(http_request.getOutputStream());
			InputStream in = http_request.submit();
			return Loginsvr.ReLoginResponse.parseFrom(in);
		} finally {
			close_request(http_request);
		}

	}

	public Loginsvr.LogoutResponse logout(String session_id)
			throws IOException, BadRequestException {
		Loginsvr.LogoutRequest.Builder logout_builder = Loginsvr.LogoutRequest
				.newBuilder();
		logout_builder.setSessionId(session_id);

		HttpRequest http_request = null;
		try {
			http_request = new HttpRequest(LOGIN_HOST + LOGOUT_PATH);
			Loginsvr.LogoutRequest lr = logout_builder.build();
			lr.writeTo(http_request.getOutputStream());
			InputStream in = http_request.submit();
			return Loginsvr.LogoutResponse.parseFrom(in);
		} finally {
			close_request(http_request);
		}

	}

	public JSONObject register(String mobile, String password, String re_password) throws IOException,
			BadRequestException {
	
		HttpRequest hr = null;
		try {
			hr = new HttpRequest(REGISTER_HOST);
			// Each value is URL-encoded as UTF-8 before joining, so characters such as & or = in a
			// password cannot split the form fields.
			String data = "mobile=" + URLEncoder.encode(mobile, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
					+ "&repassword=" + URLEncoder.encode(re_password, "UTF-8");
			hr.getOutputStream().write(data.getBytes());
			
			DataInputStream in = new DataInputStream(hr.submit());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	        String html = "";
	        String buff = null;
	        // Lines are joined without their line breaks, which JSON tolerates since newlines only
	        // separate tokens.
	        while ((buff = reader.readLine()) != null) {
	            html += buff;
	        }
	        reader.close();
	        JSONObject jsonobj = null;
	        try {
	        	// A body that is not valid JSON is logged and null is returned, so callers must
	        	// check for null as well as for exceptions.
	        	jsonobj = new JSONObject(html);
	        } catch(JSONException jsone) {
	        	Log.e(TAG, "Format JSON Exception", jsone);
	        }
	        return jsonobj;
		} finally {
			hr = close_request(hr);
		}
	}

	/**
	 * Hashes the password bytes in the platform default charset with MD5 and encodes the 16-byte
	 * digest as 24 Base64 characters on one line.
	 */
	private String encryptPassword(String password) {
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes());
			result = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}

	
	/**
	 * Returns null so a caller can clear its reference in one assignment; login, relogin and
	 * logout ignore the result.
	 */
	private HttpRequest close_request(HttpRequest http_request) {
		if (http_request != null)
			http_request.close();
		return null;
	}
}
