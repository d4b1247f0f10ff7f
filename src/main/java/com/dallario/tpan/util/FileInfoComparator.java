/*
 * Comparators for FileInfo3 lists that all put entries with bit 1 of getProp set ahead of those
 * without. NormalComparator stops there, and OpTimeComparator then orders by getOpTime, newest
 * first. OpTimeAndMIMETypeComparator does the same for flagged pairs; for unflagged pairs it first
 * ranks names whose MIME type starts with the given prefix.
 */
package com.dallario.tpan.util;

import com.dallario.tpan.model.protos.Common.FileInfo3;

import java.util.Comparator;

/**
 * 排序帮助类
 *
 */
public class FileInfoComparator {
	/**
	 * 正常排序的比较方法，文件夹优先
	 *
	 */
	static public class NormalComparator implements Comparator<FileInfo3> {

		/**
		 * 正常排序的比较方法，文件夹优先
		 */
		@Override
		public int compare(FileInfo3 lhs, FileInfo3 rhs) {
			// Returns 0 for two flagged or two unflagged entries, so a stable sort such as
			// Collections.sort keeps their existing order within each group.
			int flag = 0;
			int prop1 = lhs.getProp();
			int prop2 = rhs.getProp();
			if ((prop1 & 1) != 1
					&& (prop2 & 1) == 1) {
				flag = 1;
			} else {
				if ((prop1 & 1) == 1
						&& (prop2 & 1) != 1) {
					flag = -1;
				} else {
					flag = 0;
				}
			}
			return flag;
		}

	}

	/**
	 * 先比较MIME类型，再比较操作时间的比较方法，文件夹优先
	 *
	 */
	static public class OpTimeAndMIMETypeComparator implements Comparator<FileInfo3> {

		/**
		 * Used as a prefix, so "image" matches "image/png". It must be non-null, because
		 * startsWith(null) throws.
		 */
		private String mMimeType = null;

		public OpTimeAndMIMETypeComparator(String mimetype) {
			mMimeType = mimetype;
		}

		/**
		 * 先比较MIME类型，再比较操作时间的比较方法，文件夹优先
		 */
		@Override
		public int compare(FileInfo3 lhs, FileInfo3 rhs) {
			int flag = 0;
			int prop1 = lhs.getProp();
			int prop2 = rhs.getProp();
			if ((prop1 & 1) != 1
					&& (prop2 & 1) == 1) {
				flag = 1;
			} else {
				if ((prop1 & 1) == 1
						&& (prop2 & 1) != 1) {
					flag = -1;
				} else {
					// Flagged pairs skip the MIME test and compare by time only; unflagged pairs
					// compare by MIME prefix first, then by time.
					if ((prop1 & 1) == 1) {
						//时间
						long optime1 = lhs.getOpTime();
						long optime2 = rhs.getOpTime();

						// A larger op time sorts first: 200 against 100 returns -1.
						if (optime1 > optime2) {
							flag = -1;
						} else {
							if (optime1 < optime2) {
								flag = 1;
							} else {
								flag = 0;
							}
						}
					} else {

						String mimetype1 = FileUtil.getMIMEType(lhs.getName());
						String mimetype2 = FileUtil.getMIMEType(rhs.getName());

						if(mimetype1.startsWith(mMimeType) && !mimetype2.startsWith(mMimeType))
						{
							flag = -1;
						}
						else
							if(!mimetype1.startsWith(mMimeType) && mimetype2.startsWith(mMimeType))
							{
								flag = 1;
							}
							else
							{
								//时间
								long optime1 = lhs.getOpTime();
								long optime2 = rhs.getOpTime();

								if (optime1 > optime2) {
									flag = -1;
								} else {
									if (optime1 < optime2) {
										flag = 1;
									} else {
										flag = 0;
									}
								}
							}
					}

				}
			}
			return flag;
		}
	}

	/**
	 * 只比较操作时间的比较方法，文件夹优先
	 *
	 */
	static public class OpTimeComparator implements Comparator<FileInfo3> {

		/**
		 * 只比较操作时间的比较方法，文件夹优先
		 */
		@Override
		public int compare(FileInfo3 lhs, FileInfo3 rhs) {
			int flag = 0;
			int prop1 = lhs.getProp();
			int prop2 = rhs.getProp();
			if ((prop1 & 1) != 1
					&& (prop2 & 1) == 1) {
				flag = 1;
			} else {
				if ((prop1 & 1) == 1
						&& (prop2 & 1) != 1) {
					flag = -1;
				} else {
					//时间
					long optime1 = lhs.getOpTime();
					long optime2 = rhs.getOpTime();

					// The times are compared explicitly instead of subtracted, so two long values
					// can never overflow or be narrowed to an int result.
					if (optime1 > optime2) {
						flag = -1;
					} else {
						if (optime1 < optime2) {
							flag = 1;
						} else {
							flag = 0;
						}
					}
				}
			}
			return flag;
		}

	}
}
