// Stand-in for the TPan fud (file data) servers, not the real service: /query, /read, /write, /read_thumbs
// on the tokens the app server hands out, with thumbnails scaled from the stored image by javax.imageio
// (or from a video's first frame, grabbed by jcodec).
package tpanstub;

import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.model.protos.Fudsvr;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;
import org.jcodec.scale.AWTUtil;

/**
 * A failure answers a non-2xx status with the Response message, error.code = the status:
 * 404 unknown token or file, 400 bad offset or thumb type, 415 neither an image nor a video jcodec reads.
 */
class FudServer {
	private final AppServer mApp;

	FudServer(AppServer app) {
		mApp = app;
	}

	void handle(HttpExchange ex, String path, byte[] body) throws IOException {
		if (path.equals("/query")) {
			Fudsvr.QueryRequest r = Fudsvr.QueryRequest.parseFrom(body);
			AppServer.Token t = mApp.mTokens.get(r.getFileToken().getToken());
			if (t == null || !t.write) fail(ex, 404, Fudsvr.QueryResponse.newBuilder().setError(err(404, "unknown write token")).build().toByteArray());
			else CloudServer.proto(ex, Fudsvr.QueryResponse.newBuilder().setFudNodeId(AppServer.SITE_ID).build().toByteArray());
		} else if (path.equals("/write")) {
			Fudsvr.WriteRequest r = Fudsvr.WriteRequest.parseFrom(body);
			AppServer.Token t = mApp.mTokens.get(r.getFileToken().getToken());
			long end = r.getOffset() + r.getData().size();
			if (t == null || !t.write) {
				fail(ex, 404, Fudsvr.WriteResponse.newBuilder().setError(err(404, "unknown write token")).build().toByteArray());
			} else if (r.getOffset() < 0 || end > t.size) {
				fail(ex, 400, Fudsvr.WriteResponse.newBuilder().setError(err(400, "block " + r.getOffset() + ".." + end
						+ " outside the file's " + t.size + " bytes")).build().toByteArray());
			} else {
				RandomAccessFile raf = new RandomAccessFile(t.file, "rw");
				try {
					raf.seek(r.getOffset());
					raf.write(r.getData().toByteArray());
				} finally {
					raf.close();
				}
				CloudServer.proto(ex, Fudsvr.WriteResponse.newBuilder().setFileToken(r.getFileToken()).build().toByteArray());
			}
		} else if (path.equals("/read")) {
			Map<String, String> q = CloudServer.query(ex);
			AppServer.Token t = mApp.mTokens.get(String.valueOf(q.get("token")));
			int type;
			try {
				type = q.containsKey("thumb_type") ? Integer.parseInt(q.get("thumb_type")) : 0;
			} catch (NumberFormatException e) {
				type = -1;
			}
			if (t == null || t.write || t.ids != null || !t.file.isFile()) {
				readFail(ex, 404, "unknown read token or file gone");
			} else if (type == 0) {
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, t.file.length() == 0 ? -1 : t.file.length());
				Files.copy(t.file.toPath(), ex.getResponseBody());
			} else if (type != 1 && type != 51) {
				readFail(ex, 400, "unknown thumb_type " + type);
			} else {
				byte[] jpeg = thumbnail(t.file, type);
				if (jpeg == null) readFail(ex, 415, t.file.getName() + " has no picture");
				else CloudServer.reply(ex, 200, "image/jpeg", jpeg);
			}
		} else if (path.equals("/read_thumbs")) {
			Fudsvr.ReadThumbsRequest r = Fudsvr.ReadThumbsRequest.parseFrom(body);
			AppServer.Token t = mApp.mTokens.get(r.getThumbsToken().getToken());
			int type = r.getThumbType();
			if (t == null || t.ids == null) {
				fail(ex, 404, Fudsvr.ReadThumbsResponse.newBuilder().setError(err(404, "unknown thumbs token")).build().toByteArray());
			} else if (type != 1 && type != 51) {
				fail(ex, 400, Fudsvr.ReadThumbsResponse.newBuilder().setError(err(400, "unknown thumb_type " + type)).build().toByteArray());
			} else {
				// The app's MultipartParser: unquoted boundary, exactly 3 headers, base64 content on one line.
				String boundary = "tpanstub" + UUID.randomUUID().toString().replace("-", "");
				StringBuilder sb = new StringBuilder();
				File root = mApp.root(t.user);
				for (String id : t.ids) {
					File f = AppServer.file(root, id);
					byte[] jpeg = f == null || !f.isFile() ? null : thumbnail(f, type);
					if (jpeg == null) continue;
					sb.append("--").append(boundary).append("\r\n")
							.append("Content-Disposition: inline; filename=\"").append(id).append("\"\r\n")
							.append("Content-Type: image/jpeg\r\n")
							.append("Content-Transfer-Encoding: base64\r\n\r\n")
							.append(Base64.getEncoder().encodeToString(jpeg)).append("\r\n");
				}
				sb.append("--").append(boundary).append("--\r\n");
				CloudServer.reply(ex, 200, "multipart/mixed; boundary=" + boundary, sb.toString().getBytes(StandardCharsets.US_ASCII));
			}
		}
	}

	/** The stored image, or the first frame of a video jcodec can decode (MP4/MOV, H.264); null if neither. */
	static BufferedImage picture(File f) throws IOException {
		BufferedImage img = ImageIO.read(f);
		if (img != null) return img;
		try {
			return AWTUtil.toBufferedImage(FrameGrab.getFrameAtSec(f, 0));
		} catch (Exception e) {
			return null;
		}
	}

	/** Type 1: the centre square scaled to 144x144; type 51: the whole picture fitted into 1024x768, never enlarged. Null if no picture. */
	static byte[] thumbnail(File f, int type) throws IOException {
		BufferedImage src = picture(f);
		if (src == null) return null;
		int w = src.getWidth(), h = src.getHeight();
		int sx = 0, sy = 0, sw = w, sh = h, tw, th;
		if (type == 1) {
			sw = sh = Math.min(w, h);
			sx = (w - sw) / 2;
			sy = (h - sh) / 2;
			tw = th = 144;
		} else {
			double k = Math.min(1.0, Math.min(1024.0 / w, 768.0 / h));
			tw = Math.max(1, (int) Math.round(w * k));
			th = Math.max(1, (int) Math.round(h * k));
		}
		BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, tw, th, sx, sy, sx + sw, sy + sh, java.awt.Color.WHITE, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "jpg", out);
		return out.toByteArray();
	}

	private static Common.ErrorInfo err(int code, String message) {
		return CloudServer.error(code, message);
	}

	private static void readFail(HttpExchange ex, int status, String message) throws IOException {
		fail(ex, status, Fudsvr.ReadResponse.newBuilder().setError(err(status, message)).build().toByteArray());
	}

	private static void fail(HttpExchange ex, int status, byte[] body) throws IOException {
		CloudServer.LOG.info("fud answer " + status);
		CloudServer.reply(ex, status, "application/octet-stream", body);
	}
}
