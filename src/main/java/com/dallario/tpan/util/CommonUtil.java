/*
 * UI display helpers: localized labels for root folder names, drawable ids chosen from property
 * bits, extension or MIME type, byte counts in binary units, and error text found by reflection on
 * R.string. Icon lookup can start in the extension table or the MIME lookup, and unknown
 * extensions fall back to the MIME lookup. All methods are static and keep no state.
 */
package com.dallario.tpan.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dallario.tpan.R;

import java.io.File;
import java.lang.reflect.Field;

public class CommonUtil {
	private static final String TAG = "CommonUtil";

	/**
	 * 获取目录根目录的名称的友好显示
	 */
	public static String getFriendName(Context context, String name_en) {
		// Only the six fixed root names map to string resources. Any other name, including null,
		// is returned unchanged, and a missing resource also falls back to name_en.
		int string_id = -1;
		String friendly_name = "";
		if ("picture".equals(name_en)) {
			string_id = R.string.folder_name_picture;
		} else if ("video".equals(name_en)) {
			string_id = R.string.folder_name_video;
		} else if ("music".equals(name_en)) {
			string_id = R.string.folder_name_music;
		} else if ("document".equals(name_en)) {
			string_id = R.string.folder_name_document;
		} else if ("file".equals(name_en)) {
			string_id = R.string.folder_name_file;
		} else if ("recycle".equals(name_en)) {
			string_id = R.string.folder_name_recycle;
		} else {
			string_id = -1;
		}
		if (string_id == -1) {
			friendly_name = name_en;
		} else {
			try {
				Resources resource = context.getResources();
				friendly_name = resource.getString(string_id);
			} catch (Resources.NotFoundException ex) {
				friendly_name = name_en;
			}
		}
		return friendly_name;
	}

	/**
	 * 根据文件的属性及文件名得到需要显示用的icon的id
	 */
	public static int getIconIdWithPropAndFileName(int prop, String name) {
		// With bit 0x400 set, the name is checked against the extension table first; otherwise
		// only its MIME type is used.
		if ((prop & 0x400) == 0x400) {
			return getIconIdWithExt(name);
		} else {
			return getIconIdWithFileName(name);
		}
	}

	/**
	 * 得到文件名的icon id
	 */
	private static int getIconIdWithFileName(String filename) {
		// The top-level prefix of the MIME type picks the image, movie or music icon; every other
		// type gets the generic document icon.
		int icon_id = R.drawable.document_icon;
		String mime_type = FileUtil.getMIMEType(filename);
		if (mime_type.startsWith("image")) {
			icon_id = R.drawable.image_icon;
		} else if (mime_type.startsWith("video")) {
			icon_id = R.drawable.movie_icon;
		} else if (mime_type.startsWith("audio")) {
			icon_id = R.drawable.music_icon;
		} else {
			icon_id = R.drawable.document_icon;
		}
		return icon_id;
	}

	/**
	 * 得到文件路径的icon id
	 */
	public static int getIconIdWithExt(String file_path) {
		File file = new File(file_path);
		return getIconIdWithExt(file);
	}

	/**
	 * 得到文件的icon id
	 */
	private static int getIconIdWithExt(File file) {
		int icon_id = -1;

		// Matches are exact string comparisons that include the leading dot; any extension not
		// listed here falls through to the MIME lookup on the bare file name.
		String end = FileUtil.getFileExtension(file);

		if (end.equals(".xls") || end.equals(".xlsx") || end.equals(".xlt") || end.equals(".et") || end.equals(".ett")) {
			icon_id = R.drawable.document_icon_xls;
		} else if (end.equals(".doc") || end.equals(".docx") || end.equals(".dot") || end.equals(".wps")
				|| end.equals(".wpt")) {
			icon_id = R.drawable.document_icon_doc;
		} else if (end.equals(".ppt") || end.equals(".pptx") || end.equals(".pot") || end.equals(".dpt")
				|| end.equals(".dps")) {
			icon_id = R.drawable.document_icon_ppt;
		} else if (end.equals(".txt") || end.equals(".rtf")) {
			icon_id = R.drawable.document_icon_txt;
		} else if (end.equals(".pdf")) {
			icon_id = R.drawable.document_icon_pdf;
		} else {
			icon_id = getIconIdWithFileName(file.getName());
		}

		return icon_id;
	}

	/**
	 * 转换文件大小到容易理解的数值
	 */
	public static String convert2HumanFormat(long size) {
		String size_str = null;
		// Each branch picks the unit whose shifted value lies in 1..1024. For example, 1536 >> 10
		// = 1 gives "1.50KB", and 1048576 >> 10 = 1024 still gives "1024.00KB", not "1.00MB".
		// Values under 1024, negative values and values of 1025 TB or more fall through to plain
		// bytes.
		if ((size >> 10) > 0 && ((size >> 10) <= 1024)) {
			double size_KB = size;
			size_KB /= 1024;
			size_str = String.format("%.2fKB", size_KB);
		} else if ((size >> 20) > 0 && ((size >> 20) <= 1024)) {
			double size_MB = size;
			size_MB /= (1024 * 1024);
			size_str = String.format("%.2fMB", size_MB);
		} else if ((size >> 30) > 0 && ((size >> 30) <= 1024)) {
			double size_GB = size;
			size_GB /= (1024 * 1024 * 1024);
			size_str = String.format("%.2fGB", size_GB);
		} else if ((size >> 40) > 0 && ((size >> 40) <= 1024)) {
			double size_TB = size;
			// The L suffix keeps the product in long arithmetic; as int, 1024 to the fourth power
			// would overflow.
			size_TB /= (1024L * 1024 * 1024 * 1024);
			size_str = String.format("%.2fTB", size_TB);
		} else {
			size_str = String.format("%dbytes", size);
		}

		return size_str;
	}

	/**
	 * 转换文件大小到容易理解的数值
	 */
	public static String convert2HumanFormat(long size, int bits) {
		// With bits = 1, the format becomes "%.1f%s", so 1536 yields "1.5KB". The bytes fallback
		// ignores bits.
		String format_str = String.format("%%.%df%%s", bits);
		String size_str = null;
		if ((size >> 10) > 0 && ((size >> 10) <= 1024)) {
			double size_KB = size;
			size_KB /= 1024;
			size_str = String.format(format_str, size_KB, "KB");
		} else if ((size >> 20) > 0 && ((size >> 20) <= 1024)) {
			double size_MB = size;
			size_MB /= (1024 * 1024);
			size_str = String.format(format_str, size_MB, "MB");
		} else if ((size >> 30) > 0 && ((size >> 30) <= 1024)) {
			double size_GB = size;
			size_GB /= (1024 * 1024 * 1024);
			size_str = String.format(format_str, size_GB, "GB");
		} else if ((size >> 40) > 0 && ((size >> 40) <= 1024)) {
			double size_TB = size;
			size_TB /= (1024L * 1024 * 1024 * 1024);
			size_str = String.format(format_str, size_TB, "TB");
		} else {
			size_str = String.format("%dbytes", size);
		}

		return size_str;
	}

	/**
	 * 通过错误代码，获取错误代码对应的错误描述
	 */
	public static String getErrorMessageByCode(Context context, int error_code) {
		// Builds an R.string field name from the code, for example -3 becomes err_negative_3 and
		// 42 becomes err_42. It then reads that field's resource id by reflection and loads the
		// string.
		String result = null;
		int str_id = -1;

		String field_name = "";
		if (error_code < 0) {
			field_name = "err_negative_" + String.valueOf(-error_code);
		} else {
			field_name = "err_" + String.valueOf(error_code);
		}
		try {
			Field field_err_status = R.string.class.getDeclaredField(field_name);
			// Because the field is static, the object passed to getInt is ignored.
			str_id = field_err_status.getInt(R.string.class);
			result = context.getResources().getString(str_id);
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException", e);
		} catch (NoSuchFieldException e) {
			// A code with no matching field gets normal_unknown_error formatted with the code. The
			// other caught failures leave result null.
			String format_string = context.getResources().getString(R.string.normal_unknown_error);
			result = String.format(format_string, error_code);
			Log.e(TAG, "NoSuchFieldException", e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException", e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, "IllegalAccessException", e);
		}

		return result;
	}
}
