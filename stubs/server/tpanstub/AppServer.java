// Stand-in for the TPan app server (/3/list, getspace, mkdir, delete, openread, openwrite, closefile, openthumbs),
// not the real service: a real folder tree per account under <storage>/users/<account>.
package tpanstub;

import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * File ids are the path under the account's root, UTF-8, in URL-safe Base64 without padding; the root is "/".
 * Errors are answered with HTTP 200 and error.code: 3000 unknown session, 2001 no such file or folder,
 * 2002 name exists, 2003 bad name, 2004 over quota, 2005 no thumbnail (neither an image nor a video jcodec reads),
 * 2006 upload incomplete.
 */
class AppServer {
	static final int SITE_ID = 1;
	static final int ERR_NOT_FOUND = 2001, ERR_EXISTS = 2002, ERR_NAME = 2003, ERR_SPACE = 2004,
			ERR_NOT_IMAGE = 2005, ERR_INCOMPLETE = 2006;
	static final String[] FOLDERS = { "picture", "video", "music", "file", "document" };

	/** An open file: read (file = stored file), write (file = temp, target = final place) or thumbs (ids). */
	static class Token {
		String user;
		File file;
		File target;
		long size;
		boolean write;
		List<String> ids;
	}

	final Map<String, Token> mTokens = new ConcurrentHashMap<String, Token>();
	private final CloudServer mServer;
	private final File mTmp;

	AppServer(CloudServer server) {
		mServer = server;
		mTmp = new File(server.getDir(), "tmp");
		mTmp.mkdirs();
	}

	File root(String user) {
		File r = new File(mServer.getDir(), "users/" + user);
		for (String f : FOLDERS) new File(r, f).mkdirs();
		return r;
	}

	/** The existing file or folder an id names inside root, or null. */
	static File file(File root, String id) {
		if (id == null || id.length() == 0 || id.equals("/")) return root;
		String rel;
		try {
			rel = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		Path p = root.toPath().resolve(rel).normalize();
		if (!p.startsWith(root.toPath()) || p.equals(root.toPath())) return null;
		return p.toFile().exists() ? p.toFile() : null;
	}

	static String id(File root, File f) {
		if (f.equals(root)) return "/";
		String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		return Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
	}

	static Common.FileInfo3 info(File root, File f) {
		Common.FileInfo3.Builder b = Common.FileInfo3.newBuilder().setId(id(root, f))
				.setName(f.equals(root) ? "/" : f.getName()).setOpTime(f.lastModified());
		if (!f.equals(root)) b.setParentId(id(root, f.getParentFile()));
		if (f.isDirectory()) b.setSize(f.list().length).setProp(0x1);
		else b.setSize(f.length()).setProp(isImage(f) ? 0x100 : 0);
		return b.build();
	}

	static boolean isImage(File f) {
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		return f.isFile() && dot > 0 && ImageIO.getImageReadersBySuffix(n.substring(dot + 1).toLowerCase()).hasNext();
	}

	static boolean validName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	static long used(File root) throws IOException {
		Stream<Path> s = Files.walk(root.toPath());
		try {
			return s.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		} finally {
			s.close();
		}
	}

	Common.FileToken token(String user, File f) {
		Token t = new Token();
		t.user = user;
		t.file = f;
		t.size = f.length();
		String key = UUID.randomUUID().toString().replace("-", "");
		mTokens.put(key, t);
		return Common.FileToken.newBuilder().setSiteId(SITE_ID).setToken(key).setFileId(id(root(user), f)).setSize(t.size).build();
	}

	void handle(HttpExchange ex, String path, byte[] body) throws IOException {
		Common.ErrorInfo noSession = CloudServer.error(CloudServer.ERR_ACCOUNT, "unknown session");
		if (path.equals("/list")) {
			Appsvr.ListRequest r = Appsvr.ListRequest.parseFrom(body);
			Appsvr.ListResponse.Builder b = Appsvr.ListResponse.newBuilder();
			String user = mServer.user(r.getSessionId());
			File root = user == null ? null : root(user);
			File dir = root == null ? null : file(root, r.getFolderId());
			if (user == null) b.setError(noSession);
			else if (dir == null || !dir.isDirectory()) b.setError(CloudServer.error(ERR_NOT_FOUND, "no such folder"));
			else {
				b.setFile(info(root, dir));
				File[] files = dir.listFiles();
				Arrays.sort(files);
				for (File f : files) b.addFileList(info(root, f));
			}
			CloudServer.proto(ex, b.build().toByteArray());
		} else if (path.equals("/getspace")) {
			Appsvr.GetSpaceRequest r = Appsvr.GetSpaceRequest.parseFrom(body);
			Appsvr.GetSpaceResponse.Builder b = Appsvr.GetSpaceResponse.newBuilder();
			String user = mServer.user(r.getSessionId());
			if (user == null) b.setError(noSession);
			else b.setUser(Common.UserInfo3.newBuilder().setTotalPersistSpace(mServer.mQuota).setUsedPersistSpace(used(root(user))));
			CloudServer.proto(ex, b.build().toByteArray());
		} else if (path.equals("/mkdir")) {
			Appsvr.MkDirRequest r = Appsvr.MkDirRequest.parseFrom(body);
			Appsvr.MkDirResponse.Builder b = Appsvr.MkDirResponse.newBuilder();
			String user = mServer.user(r.getSessionId());
			File root = user == null ? null : root(user);
			File parent = root == null ? null : file(root, r.getParentId());
			File dir = parent == null ? null : new File(parent, r.getFolderName());
			if (user == null) b.setError(noSession);
			else if (parent == null || !parent.isDirectory()) b.setError(CloudServer.error(ERR_NOT_FOUND, "no such folder"));
			else if (!validName(r.getFolderName())) b.setError(CloudServer.error(ERR_NAME, "bad folder name"));
			else if (dir.exists()) b.setError(CloudServer.error(ERR_EXISTS, "name exists"));
			else if (!dir.mkdir()) throw new IOException("cannot create " + dir);
			else b.setFile(info(root, dir));
			CloudServer.proto(ex, b.build().toByteArray());
		} else if (path.equals("/delete")) {
			Appsvr.DeleteRequest r = Appsvr.DeleteRequest.parseFrom(body);
			Appsvr.DeleteResponse.Builder b = Appsvr.DeleteResponse.newBuilder();
			String user = mServer.user(r.getSessionId());
			File root = user == null ? null : root(user);
			File f = root == null ? null : file(root, r.getFileId());
			if (user == null) b.setError(noSession);
			else if (f == null || f.equals(root)) b.setError(CloudServer.error(ERR_NOT_FOUND, "no such file"));
			else {
				Stream<Path> s = Files.walk(f.toPath());
				try {
					for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
				} finally {
					s.close();
				}
			}
			CloudServer.proto(ex, b.build().toByteArray());
		} else if (path.equals("/openread")) {
			Appsvr.OpenReadRequest r = Appsvr.OpenReadRequest.parseFrom(body);
			Appsvr.OpenReadResponse.Builder b = Appsvr.OpenReadResponse.newBuilder();
			String user = mServer.user(r.getSessionId());
			File f = user == null ? null : file(root(user), r.getFileId());
			if (user == null) b.setError(noSession);
			else if (f == null || !f.isFile()) b.setError(CloudServer.error(ERR_NOT_FOUND, "no such file"));
			else b.setFileToken(token(user, f));
			CloudServer.proto(ex, b.build().toByteArray());
		} else if (path.equals("/openwrite")) {
			Appsvr.OpenWriteRequest r = Appsvr.OpenWriteRequest.parseFrom(body);
			Appsvr.OpenWriteResponse.Builder b = Appsvr.OpenWriteResponse.newBuilder();
			String user = mServer.user(r.getSessionId());
			File root = user == null ? null : root(user);
			File parent = root == null ? null : file(root, r.getParentId());
			if (user == null) b.setError(noSession);
			else if (parent == null || !parent.isDirectory()) b.setError(CloudServer.error(ERR_NOT_FOUND, "no such folder"));
			else if (!validName(r.getFileName()) || r.getFileSize() < 0) b.setError(CloudServer.error(ERR_NAME, "bad file name or size"));
			else if (used(root) + r.getFileSize() > mServer.mQuota) b.setError(CloudServer.error(ERR_SPACE, "over quota"));
			else {
				Token t = new Token();
				t.user = user;
				t.write = true;
				t.file = File.createTempFile("upload", ".part", mTmp);
				t.target = new File(parent, r.getFileName());
				t.size = r.getFileSize();
				String key = UUID.randomUUID().toString().replace("-", "");
				mTokens.put(key, t);
				b.setFileToken(Common.FileToken.newBuilder().setSiteId(SITE_ID).setToken(key).setSize(t.size));
			}
			CloudServer.proto(ex, b.build().toByteArray());
		} else if (path.equals("/closefile")) {
			Appsvr.CloseFileRequest r = Appsvr.CloseFileRequest.parseFrom(body);
			Appsvr.CloseFileResponse.Builder b = Appsvr.CloseFileResponse.newBuilder();
			String user = mServer.user(r.getSessionId());
			Token t = mTokens.get(r.getFileToken().getToken());
			if (user == null) b.setError(noSession);
			else if (t == null || !t.user.equals(user) || t.ids != null) b.setError(CloudServer.error(ERR_NOT_FOUND, "no such open file"));
			else if (!t.write) {
				// A read token stays valid: a stream URL is fetched after its closefile.
				if (t.file.isFile()) b.setFile(info(root(user), t.file));
			} else {
				mTokens.remove(r.getFileToken().getToken());
				if (t.file.length() != t.size) {
					t.file.delete();
					b.setError(CloudServer.error(ERR_INCOMPLETE, "received " + t.file.length() + " of " + t.size + " bytes"));
				} else {
					Files.move(t.file.toPath(), t.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					b.setFile(info(root(user), t.target));
				}
			}
			CloudServer.proto(ex, b.build().toByteArray());
		} else if (path.equals("/openthumbs")) {
			Appsvr.OpenThumbsRequest r = Appsvr.OpenThumbsRequest.parseFrom(body);
			String user = mServer.user(r.getSessionId());
			File root = user == null ? null : root(user);
			if (r.getVersion() == 1) {
				Appsvr.OpenThumbs2Response.Builder b = Appsvr.OpenThumbs2Response.newBuilder();
				List<String> ids = new ArrayList<String>();
				if (user == null) b.setError(noSession);
				else {
					for (String id : r.getFileIdsList()) {
						File f = file(root, id);
						if (f != null && isImage(f)) ids.add(id);
					}
				}
				if (!ids.isEmpty()) {
					Token t = new Token();
					t.user = user;
					t.ids = ids;
					String key = UUID.randomUUID().toString().replace("-", "");
					mTokens.put(key, t);
					b.addThumbsTokens(Common.ThumbsToken.newBuilder().setSiteId(SITE_ID).setToken(key).addAllFileIds(ids));
				}
				CloudServer.proto(ex, b.build().toByteArray());
			} else {
				Appsvr.OpenThumbsResponse.Builder b = Appsvr.OpenThumbsResponse.newBuilder();
				if (user == null) b.setError(noSession);
				else {
					for (String id : r.getFileIdsList()) {
						File f = file(root, id);
						Appsvr.OpenThumbResponse.Builder one = Appsvr.OpenThumbResponse.newBuilder();
						if (f == null) one.setError(CloudServer.error(ERR_NOT_FOUND, "no such file"));
						else if (!isImage(f) && FudServer.picture(f) == null) one.setError(CloudServer.error(ERR_NOT_IMAGE, "no thumbnail for " + f.getName()));
						else one.setFileToken(token(user, f));
						b.addOpenThumbResponses(one);
					}
				}
				CloudServer.proto(ex, b.build().toByteArray());
			}
		} else {
			CloudServer.reply(ex, 404, "text/plain", ("no such path /3" + path).getBytes());
		}
	}
}
