/*
 * Holds the string keys, request paths, URL templates and integer state codes that the rest of the
 * app shares, so that intent senders and receivers, preference readers and writers, and request
 * builders all agree on the same literal values. Nothing here is computed; every member is a
 * compile-time constant or a plain enum.
 */
package com.dallario.tpan;

public final class CONST {

	/**
	 * Intent extra keys; a receiver only finds an extra if it reads it with the same string the
	 * sender used, so both sides should refer to these constants rather than retyping the values.
	 */
	public static final String EXTRA_TASK_COUNT = "tpan.intent.extra.task_count";
	/**
	 * Permission name as a bare string; it must match exactly wherever the permission is declared
	 * and checked, or the check will not line up.
	 */
	public static final String TPAN_PERMISSION_UPLOAD_FILES = "tpan.permission.UPLOAD_FILES";
	/**
	 * Upload actions come as cancel, retry, start and finish; the download actions below mirror
	 * the same four.
	 */
	public static final String INTENT_ACTION_CANCEL_UPLOAD = "tpan.intent.action.CANCEL_UPLOAD";
	public static final String INTENT_ACTION_RE_UPLOAD_FILES = "tpan.intent.action.RE_UPLOAD_FILES";
	public static final String INTENT_ACTION_UPLOAD_FILES = "tpan.intent.action.UPLOAD_FILES";
	/**
	 * The value ends in UPLOAD_FINISH although the constant name says UPLOAD_FILE_FINISH;
	 * receivers match on the value, so code must use the constant rather than a string built from
	 * its name.
	 */
	public static final String INTENT_ACTION_UPLOAD_FILE_FINISH = "tpan.intent.action.UPLOAD_FINISH";
	public static final String INTENT_ACTION_BACKUP_PHOTO_TASK = "tpan.intent.action.BACKUP_PHOTO_TASK";
	public static final String INTENT_ACTION_CANCEL_DOWNLOAD = "tpan.intent.action.CANCEL_DOWNLOAD";
	public static final String INTENT_ACTION_RE_DOWNLOAD_FILES = "tpan.intent.action.RE_DOWNLOAD_FILES";
	public static final String INTENT_ACTION_DOWNLOAD_FILES = "tpan.intent.action.DOWNLOAD_FILES";
	public static final String INTENT_ACTION_DOWNLOAD_FILE_FINISH = "tpan.intent.action.DOWNLOAD_FINISH";
	public static final String INTENT_ACTION_SCAN_NEW_IMAGES_FINISHED = "tpan.intent.action.SCAN_NEW_IMAGES_FINISHED";
	public static final String EXTRA_ROW_ID = "tpan.intent.extra.row_id";
	public static final String EXTRA_FILE_ID = "tpan.intent.extra.file_id";
	public static final String EXTRA_FILE_SIZE = "tpan.intent.extra.file_size";
	public static final String EXTRA_FILE_TYPE = "tpan.intent.extra.file_type";
	
	public static final String EXTRA_PARENT_ID = "tpan.intent.extra.parent_id";
	public static final String EXTRA_TARGET_PATH = "tpan.intent.extra.target_path";
	public static final String EXTRA_REQUEST_CODE = "tpan.intent.extra.request_code";
	public static final String EXTRA_BUNDLE_DATA = "tpan.intent.extra.bundle";
	public static final String EXTRA_PATH_LIST = "tpan.intent.extra.paths";
	
	/**
	 * Keys for stored preference entries; changing a value leaves any data saved under the old key
	 * unreachable.
	 */
	public static final String PREFERENCE_KEY_USERNAME = "com.dallario.tpan.login.username";
	public static final String PREFERENCE_KEY_PASSWORD = "com.dallario.tpan.login.password";
	public static final String PREFERENCE_KEY_AUTOLOGIN = "com.dallario.tpan.login.autologin";
	public static final String PREFERENCE_KEY_LAST_CHECK_TIME = "com.dallario.tpan.login.last_check_time";
	public static final String PREFERENCE_KEY_TASK_JACKAROO_GUIDE = "com.dallario.tpan.login.task_jackaroo_guide";	
	public static final String PREFERENCE_REGISTER_INFO = "register";
	
	/**
	 * Unlike the keys above, these short keys carry no package prefix.
	 */
	public static final String PREFERENCE_AUTO_CHECK_NEWIMAGE = "auto_check_newimage";
	public static final String PREFERENCE_LAST_UPDATE_TIME = "last_update_time";
	public static final String PREFERENCE_SCAN_STATE = "scan_state";
	public static final String PREFERENCE_NEW_IMAGES_COUNT = "new_images_count";
	
	/**
	 * Same value as the private TAG literal in TpanApplication, so log lines from both share one
	 * tag.
	 */
	public static final String TAG_APP_PRE = "TpanApp";
	public static final String TAG_SERV_PRE = "TpanServ";
	
	/**
	 * Each path starts with a slash, and the base URLs below end without one, so a path can follow
	 * a base URL directly.
	 */
	public static final String PATH_REQUEST_LOGIN	= "/login";
	public static final String PATH_REQUEST_RELOGIN	= "/relogin";
	public static final String PATH_REQUEST_LOGOUT	= "/logout";
	public static final String PATH_REQUEST_COMPLETE_TASK	= "/complete-task";
	
	public static final String PATH_REQUEST_LIST	= "/list";
	public static final String PATH_REQUEST_INFO	= "/info";
	public static final String PATH_REQUEST_DELETE	= "/delete";
	public static final String PATH_REQUEST_QUERY	= "/query";
	public static final String PATH_REQUEST_MKDIR	= "/mkdir";
	public static final String PATH_REQUEST_RENAME	= "/rename";
	public static final String PATH_REQUEST_MOVE	= "/move";
	public static final String PATH_REQUEST_COPY	= "/copy";

	public static final String PATH_REQUEST_OPENREAD		= "/openread";
	public static final String PATH_REQUEST_OPENWRITE	= "/openwrite";
	public static final String PATH_REQUEST_CLOSEFILE	= "/closefile";
	public static final String PATH_REQUEST_READ			= "/read";
	public static final String PATH_REQUEST_OPEN_THUMBS	= "/openthumbs";
	public static final String PATH_REQUEST_READ_THUMBS	= "/read_thumbs";
	public static final String PATH_REQUEST_WRITE	= "/write";
	
	public static final String PATH_REQUEST_GETSPACE	= "/getspace";

	public static final String URL_REQUEST_LOGINSVR	= "https://login.cloud2.diskhost.example";
	/**
	 * Contains a %d placeholder, so it must go through String.format with an int before use;
	 * formatting with 3 puts the digit 3 into the host name.
	 */
	public static final String URL_REQUEST_FUDSVR	= "http://fud%d.cloud2.diskhost.example";
	public static final String URL_REQUEST_TASKSVR	= "http://task.cloud2.diskhost.example";
	public static final String URL_REQUEST_APPSVR	= "http://app.cloud3.diskhost.example/3";
	public static final String UPDATE_URL = "http://dl.diskhost.example/android/update/updateinfo.xml";
	/**
	 * Four %s placeholders filled in order (email, content, name, reserve1), so String.format
	 * arguments must follow that order.
	 */
	public static final String FEEDBACK_URL = "http://audit.diskhost.example/audit/phoneFeedback.action?fb.platform=2&fb.email=%s&fb.content=%s&fb.name=%s&fb.reserve1=%s"; 
	/**
	 * Three %s placeholders, filled positionally as pp, sid and queryString.
	 */
	public static final String DRAW_LOTTERY_URL = "https://www.diskhost.example/tpan/site/diskweb/servlet/login?cmd=validateSid&pp=%s&sid=%s&task=drawlotteryPhone&queryString=%s";
	/**
	 * A fixed address with no placeholders; it needs no formatting.
	 */
	public static final String URL_REQUEST_REGISTER	="http://i.accounthost.example/register/mobile?ajax=1&source=mtpan";
	
	/**
	 * 小缩略图/头像  1024*768缩略图
	 * */
	public static class THUMB_TYPE {
		/**
		 * Thumbnail codes are not contiguous (0, 1, 51), so they are values to send and compare,
		 * not indexes into an array.
		 */
		public static final int NORMAL = 0;
		public static final int THUMB_144X144 = 1;
		public static final int THUMB_1024X768 = 51;
	}
	
	/**
	 * 传输状态
	 * */
	public static class TRANSFER_STATE {
		/**
		 * FAILED is the only negative code; the other states run from 0 to 3.
		 */
		public static final int FAILED = -1;
		public static final int TRANSFERING = 0;
		public static final int WAITING = 1;
		public static final int SUCCESS = 2;
		public static final int CANCELED = 3;
	}
	
	/**
	 * 最近使用图片扫描状态
	 * **/
	public static class IMAGE_SCAN_STATE {
		/**
		 * FIRST_USE (-1) keeps the never-scanned case apart from RUNNING (0).
		 */
		public static final int FIRST_USE = -1;
		public static final int RUNNING = 0;
		public static final int NO_IMAGE = 1;
		public static final int HAS_IMAGE = 2;
	}
	
	/**
	 * Adding a constant anywhere but the end shifts ordinal() for every constant after it.
	 */
	public enum FOLDER_TYPE {
		UNKNOWN, PICTURE, MUSIC, VIDEO, DOCUMENT, FILE, RECYCLE
	}
}
