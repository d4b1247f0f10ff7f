/*
 * Static helpers for files: a MIME type from the file name, a recursive delete, a move and a copy
 * that both create the target's folder, and a guess at a text file's character set. getMIMEType
 * and getFileExtension share getExtension, so both see the same lower-cased suffix with its dot.
 * The type map is built once, when the class loads, and is only read after that.
 */
package com.dallario.tpan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

public final class FileUtil {

	/**
	 * Maps a lower-case extension, dot included, to its MIME type.
	 */
	private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		String[][] table = {
			{"image/jpeg", ".jpg", ".jpeg", ".jpe"}, {"image/png", ".png"}, {"image/gif", ".gif"},
			{"image/bmp", ".bmp"}, {"image/webp", ".webp"},
			{"video/mp4", ".mp4", ".m4v"}, {"video/3gpp", ".3gp", ".3gpp"}, {"video/x-msvideo", ".avi"},
			{"video/x-matroska", ".mkv"}, {"video/quicktime", ".mov"}, {"video/x-ms-wmv", ".wmv"},
			{"video/x-ms-asf", ".asf"}, {"video/x-flv", ".flv"}, {"video/mpeg", ".mpg", ".mpeg"},
			{"video/vnd.rn-realvideo", ".rm", ".rmvb"},
			{"audio/mpeg", ".mp3"}, {"audio/x-wav", ".wav"}, {"audio/x-ms-wma", ".wma"}, {"audio/amr", ".amr"},
			{"audio/aac", ".aac"}, {"audio/mp4", ".m4a"}, {"audio/ogg", ".ogg"}, {"audio/flac", ".flac"},
			{"audio/midi", ".mid", ".midi"}, {"audio/ape", ".ape"},
			{"text/plain", ".txt", ".log", ".ini", ".conf", ".c", ".cpp", ".h", ".java", ".sh"},
			{"text/html", ".html", ".htm"}, {"text/xml", ".xml"}, {"text/csv", ".csv"},
			{"application/pdf", ".pdf"}, {"application/msword", ".doc", ".dot", ".wps", ".wpt"},
			{"application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx"},
			{"application/vnd.ms-excel", ".xls", ".xlt", ".et", ".ett"},
			{"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx"},
			{"application/vnd.ms-powerpoint", ".ppt", ".pot", ".dps", ".dpt"},
			{"application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx"},
			{"application/vnd.android.package-archive", ".apk"}, {"application/zip", ".zip"},
			{"application/x-rar-compressed", ".rar"}, {"application/x-gzip", ".gz"}, {"application/x-tar", ".tar"},
		};
		// Element 0 of each row is the type and every later element is one of its extensions, so
		// the row for image/jpeg adds three keys.
		for (String[] row : table) {
			for (int i = 1; i < row.length; i++) MIME_TYPES.put(row[i], row[0]);
		}
	}

	/** by extension, the wildcard type when unknown; the file need not exist */
	public static String getMIMEType(File file) {
		return getMIMEType(file.getName());
	}

	public static String getMIMEType(String fileName) {
		String type = MIME_TYPES.get(getExtension(fileName));
		return type != null ? type : "*/*";
	}

	/** lower-case extension with the dot, "" when there is none */
	public static String getFileExtension(File file) {
		return getExtension(file.getName());
	}

	private static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Uses the last dot: "a.tar.GZ" gives ".gz", a name with no dot gives "", and ".bashrc" is
		// all extension. Locale.US keeps the lower-casing independent of the device language.
		return dot < 0 ? "" : fileName.substring(dot).toLowerCase(Locale.US);
	}

	/** deletes a file or a folder with its content */
	public static boolean delete(File file) {
		// listFiles gives null for a plain file, which ends the recursion. The returned value
		// reflects only the delete of the top-level file.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		return file.delete();
	}

	/** moves src to dst, copying when a rename is not possible (other mount) */
	public static boolean renameTo(File src, File dst) {
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		// A rename across mounts fails, so the copy-then-delete path is taken; the result is true
		// only when both the copy and the removal of src succeed.
		if (src.renameTo(dst)) return true;
		return copy(src, dst) && src.delete();
	}

	/** copies src to dst, making dst's folder; src stays */
	public static boolean copy(File src, File dst) {
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			try {
				// Reads in 8 KB chunks until -1 and writes only the n bytes that each read filled.
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			// A partly written dst is removed, so a failed copy leaves no truncated file behind.
			dst.delete();
			return false;
		}
		return true;
	}

	public static class FileCharsetDetector {
		private static final int SAMPLE_SIZE = 64 * 1024;

		/** charset of a text file from its BOM or first bytes; null when it is plain ASCII */
		public String guessFileEncoding(File file) throws IOException {
			// Only the first 64 KB are examined. The loop keeps reading because a single read may
			// return fewer bytes than asked for.
			byte[] buf = new byte[SAMPLE_SIZE];
			int len = 0;
			InputStream in = new FileInputStream(file);
			try {
				int n;
				while (len < buf.length && (n = in.read(buf, len, buf.length - len)) != -1) len += n;
			} finally {
				in.close();
			}
			// Byte order marks are checked first, and one alone decides the result.
			if (len >= 3 && (buf[0] & 0xff) == 0xEF && (buf[1] & 0xff) == 0xBB && (buf[2] & 0xff) == 0xBF) return "UTF-8";
			if (len >= 2 && (buf[0] & 0xff) == 0xFF && (buf[1] & 0xff) == 0xFE) return "UTF-16LE";
			if (len >= 2 && (buf[0] & 0xff) == 0xFE && (buf[1] & 0xff) == 0xFF) return "UTF-16BE";
			boolean highBytes = false;
			for (int i = 0; i < len; i++) {
				int b = buf[i] & 0xff;
				// ASCII bytes are valid in every candidate charset, so they are skipped.
				if (b < 0x80) continue;
				highBytes = true;
				// The lead byte gives the number of continuation bytes UTF-8 requires: 3 for
				// F0..F4, 2 for E0..EF and 1 for C2..DF, while 80..C1 give -1. F5..FF fall into
				// the middle case but are rejected by the next check.
				int follow = b >= 0xF0 && b <= 0xF4 ? 3 : b >= 0xE0 ? 2 : b >= 0xC2 && b < 0xE0 ? 1 : -1;
				if (follow < 0 || b > 0xF4) return "GBK";
				for (int k = 1; k <= follow; k++) {
					// a sequence cut off by the end of the sample still counts as UTF-8
					if (i + k >= len) return "UTF-8";
					// Each continuation byte must have the form 10xxxxxx. E4 followed by B8 AD
					// passes, but a lead followed by an ASCII byte ends the scan with GBK.
					if ((buf[i + k] & 0xC0) != 0x80) return "GBK";
				}
				i += follow;
			}
			// Null means that only ASCII was seen, so any ASCII-compatible charset reads the file.
			return highBytes ? "UTF-8" : null;
		}
	}
}
