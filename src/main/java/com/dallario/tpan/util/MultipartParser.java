/*
 * Reads a multipart body one part at a time from a line reader. The constructor takes the boundary
 * from the Content-Type value. Each next() call reads a line that must be the boundary, then up to
 * three header lines, a blank line and one content line, and returns them as an Item. The reader
 * is shared across calls, so parts come back in stream order and cannot be read again.
 */
package com.dallario.tpan.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MultipartParser {
    /**
     * Header names are matched at the start of a line and case matters. The disposition line must
     * begin exactly with inline; filename= for a file id to be taken.
     */
    private final static String CONTENT_TYPE = "Content-Type:";
    private final static String KEY_BOUNDARY = "boundary=";
    private final static String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding:";
    private final static String CONTENT_DISPOSITION = "Content-Disposition: inline; filename=";
    private final static String BOUNDARY_PREFIX = "--";

    private BufferedReader mBufReader;
    private String mBoundary;

    public MultipartParser(InputStream ins, String content_type) {
        mBufReader = new BufferedReader(new InputStreamReader(ins));

        // 取得 boundary
        String[] cts = content_type.split(";");
        // A null content_type throws NullPointerException at the split above, and only the first
        // boundary= parameter is used.
        for (String p : cts) {
            String _p = p.trim();
            if (_p.startsWith(KEY_BOUNDARY)) {
                // Quotes around the boundary value are dropped. Without a boundary= parameter,
                // mBoundary stays null and next() matches only the literal "--null".
                mBoundary = _p.replace(KEY_BOUNDARY, "").replaceAll("^\"(.*)\"$", "$1");
                break;
            }
        }
    }

    public Item next() {
        String file_id = null;
        String content_type = null;
        String encoding = null;
        String content = null;

        // boundary 判斷 part 起始
        boolean isFirst = true;

        try {
            String line = null;
            line = mBufReader.readLine();
            // isFirst is always true here, so a part is read only when the line equals -- plus the
            // boundary. End of stream, the closing --boundary-- line or any other text returns
            // null.
            if (line != null && isFirst ? line.equals(BOUNDARY_PREFIX + mBoundary) : line != null || !isFirst) {
                // 讀取 part info
                int part_len = 4;
                // Reads at most three header lines and then a blank line. The part ends with the
                // content line read after the blank line, so a part with fewer headers stops there.
                for (int i = 0; i < part_len; i++) {
                    line = mBufReader.readLine();
                    if (line == null)
                        break;
                    if (line.startsWith(CONTENT_DISPOSITION)) {
                        // 取得檔名
                        String _name = line.replace(CONTENT_DISPOSITION, "");
                        // Drops the first and last characters, so filename="a.jpg" gives a.jpg.
                        file_id = _name.substring(1, _name.length() - 1);
                    }
                    else if (line.startsWith(CONTENT_TYPE)) {
                        content_type = line.replace(CONTENT_TYPE, "").trim();
                    }
                    else if (line.startsWith(CONTENT_TRANSFER_ENCODING)) {
                        encoding = line.replace(CONTENT_TRANSFER_ENCODING, "").trim();
                    }
                    else if (line.length() == 0) {
                        // 取得 content
                        content = mBufReader.readLine();
                        // The content must sit on one line. Any further lines are left for the
                        // next call, which then returns null because they do not match the
                        // boundary.
                        break;
                    }
                }

                // An Item is returned even when its fields stay null; isValidate tells a usable
                // one apart.
                return new Item(file_id, content_type, encoding, content);
            }
        }
        catch (IOException ex) {
        }

        return null;
    }

    public static class Item {
        private String file_id;
        private String content_type;
        private String encoding;
        private String content;

        /**
         * 建構子
         */
        public Item(String file_id, String content_type, String encoding, String content) {
            this.file_id = file_id;
            this.content_type = content_type;
            this.encoding = encoding;
            this.content = content;
        }

        public String getFileId() {
            return this.file_id;
        }

        public String getContentType() {
            return this.content_type;
        }

        public String getEncoding() {
            return this.encoding;
        }

        public String getContent() {
            return this.content;
        }

        /**
         * Only content and file id must be non-empty; the type and encoding may be null.
         */
        public boolean isValidate() {
            return (content != null && content.length() > 0 && file_id != null && file_id.length() > 0);
        }

        /**
         * item 訊息
         */
        @Override
        public String toString() {
            return String
                    .format("{file_id: %s\r\ncontent_type: %s\r\nencoding: %s\r\ncontent: %s}",
                    file_id, content_type, encoding, content);
        }
    }
}
