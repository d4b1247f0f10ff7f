/*
 * Makes a JPEG thumbnail of an image file that fits inside a width-by-height box while keeping its
 * aspect ratio. The second pair of overloads can also turn the image. Each File method first reads
 * only the image bounds and picks an integer sample rate. It then decodes at that rate, turns the
 * image if asked, scales the rest of the way with a float ratio and writes the result. The String
 * overloads only wrap their paths in File objects. Bitmaps and streams are released in finally,
 * and any failure comes back as false.
 */
package com.dallario.tpan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds thumbnails that fit inside the target box. A source whose sample rate works out to 1, and
 * that is not to be turned, is copied rather than re-encoded; the source always stays.
 */
public final class ImageUtil {
    /**
     * Wraps both paths in File objects and hands off to the File overload, so the result and
     * failure rules are the same.
     */
    public final static boolean createThumbnail(String srcPath, String targetPath, int targetwidth, int targetheight) {
        return createThumbnail(new File(srcPath), new File(targetPath), targetwidth, targetheight);
    }

    /**
     * 縮圖
     */
    public final static boolean createThumbnail(File srcFile, File targetFile, int targetwidth, int targetheight) {
        // Returns false when something throws, including OutOfMemoryError, or when the copy
        // fails.
        boolean bSuccess = true;

        // Declared outside the try so that finally can recycle whatever was decoded or scaled,
        // even when a later step throws.
        Bitmap srcBmp = null;
        Bitmap newBmp = null;

        InputStream is = null;
        OutputStream os = null;

        try {
            // 計算縮放比例
            BitmapFactory.Options opts = new BitmapFactory.Options();

            // 設定只讀取圖檔訊息
            opts.inJustDecodeBounds = true;

            // 解析圖檔
            BitmapFactory.decodeFile(srcFile.getAbsolutePath(), opts);

            // A bounds-only decode allocates no pixels. BitmapFactory reports -1 for both sizes
            // when it cannot read the file, and the Exception thrown below ends in the catch as
            // false.
            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;

            // 解析圖檔失敗
            if (srcWidth == -1 && srcHeight == -1) {
                throw new Exception("decode failed");
            }

            // The rate stays 1 when the source already fits in both directions. A target width or
            // height of 0 makes the integer division throw ArithmeticException, which also ends as
            // false.
            int rate = 1;
            if (srcWidth > targetwidth || srcHeight > targetheight) {
                int rateW = srcWidth / targetwidth;
                int rateH = srcHeight / targetheight;
                // This is integer division and the larger ratio wins, so 4000x3000 into 200x200
                // gives 20 and 15, and rate is 20. A 300x150 source with a 200x200 box gives rate
                // 1 and takes the copy path unscaled.
                rate = rateW > rateH ? rateW : rateH;
            }

            float rateW, rateH;

            if (rate > 1) {
                opts.inJustDecodeBounds = false;
                // BitmapFactory rounds inSampleSize down to a power of 2, so a rate of 20 decodes
                // at 1/16 and the bitmap can still be larger than the box.
                opts.inSampleSize = rate;
                srcBmp = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), opts);

                int midW = srcBmp.getWidth();
                int midH = srcBmp.getHeight();

                // With 3200x2400 into 200x200, rate 16 gives 200x150 directly, which fits, so that
                // bitmap is saved with no second scale.
                if (midW <= targetwidth && midH <= targetheight) {
                    newBmp = srcBmp;
                }
                else {
                    // 等比率縮放圖片
                    rateW = (float) midW / (float) targetwidth;
                    rateH = (float) midH / (float) targetheight;
                    rateW = rateW > rateH ? rateW : rateH;

                    // For 4000x3200 into 200x200, rate 20 decodes at 1/16 to 250x200. The ratios
                    // 1.25 and 1.0 give 1.25, and floor yields 200x160.
                    midW = (int) Math.floor((float) midW / rateW);
                    midH = (int) Math.floor((float) midH / rateW);
                    newBmp = Bitmap.createScaledBitmap(srcBmp, midW, midH, true);
                }

                // 建立目錄
                if (!targetFile.getParentFile().exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    targetFile.getParentFile().mkdirs();
                }

                // 儲存檔案
                os = new FileOutputStream(targetFile);
                // Output is JPEG at quality 100 whatever the source format. If targetFile has no
                // parent, getParentFile above returns null and the call ends as false.
                newBmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
            else {
                bSuccess = FileUtil.copy(srcFile, targetFile);
            }
        }
        catch (OutOfMemoryError e) {
            // Decoding a large image can exhaust the heap. Catching this apart from Exception
            // gives the caller false instead of a crash.
            return false;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            closeInputStream(is);
            closeOutputStream(os);
            // When the decoded bitmap already fitted, newBmp and srcBmp are the same object, and
            // the isRecycled check makes the second call do nothing.
            recycleBitmap(srcBmp);
            recycleBitmap(newBmp);
        }

        return bSuccess;
    }

    /**
     * Path form of the turning overload; it only builds File objects.
     */
    public final static boolean createThumbnail(String srcPath, String targetPath, int targetwidth, int targetheight,
            int angle) {
        return createThumbnail(new File(srcPath), new File(targetPath), targetwidth, targetheight, angle);
    }

    /**
     * 縮圖
     */
    public final static boolean createThumbnail(File srcFile, File targetFile, int targetwidth, int targetheight,
            int angle) {
        boolean bSuccess = true;

        // _srcBmp holds the decoded bitmap, srcBmp the turned one and newBmp the scaled one, and
        // some of these can be the same object.
        Bitmap _srcBmp = null;
        Bitmap srcBmp = null;
        Bitmap newBmp = null;

        InputStream is = null;
        OutputStream os = null;

        try {
            // 計算縮放比例
            BitmapFactory.Options opts = new BitmapFactory.Options();

            // 設定只讀取圖檔訊息
            opts.inJustDecodeBounds = true;

            // 解析圖檔
            BitmapFactory.decodeFile(srcFile.getAbsolutePath(), opts);

            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;

            // 正規化角度
            if (angle > 360) {
                // Only values above 360 are reduced, so 450 becomes 90 while 360 stays 360; the
                // later angle % 360 test still treats 360 as no turn.
                angle %= 360;
            }

            // 頁面方向對調
            if (((angle / 90) % 2) == 1) {
                // A 90 or 270 degree turn puts the image on its side, so the box is checked
                // against swapped sizes. For example, 3000x4000 turned 90 into 400x300 is treated
                // as 4000x3000, giving rate 10.
                int _swap = srcWidth;
                srcWidth = srcHeight;
                srcHeight = _swap;
            }

            int rate = 1;
            if (srcWidth > targetwidth || srcHeight > targetheight) {
                int rateW = srcWidth / targetwidth;
                int rateH = srcHeight / targetheight;
                rate = rateW > rateH ? rateW : rateH;
            }

            float rateW, rateH;

            // A turn forces a decode even at rate 1, and inSampleSize 1 then loads the full size.
            if (rate > 1 || angle % 360 != 0) {
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = rate;
                _srcBmp = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), opts);

                Matrix m = new Matrix();
                // The result of createBitmap covers the turned bounds, so a 90-degree turn swaps
                // width and height, matching the earlier swap.
                m.setRotate(angle);

                // 旋轉圖片
                srcBmp = Bitmap.createBitmap(_srcBmp, 0, 0, _srcBmp.getWidth(), _srcBmp.getHeight(), m, false);

                int midW = srcBmp.getWidth();
                int midH = srcBmp.getHeight();

                if (midW <= targetwidth && midH <= targetheight) {
                    newBmp = srcBmp;
                }
                else {
                    // 等比率縮放圖片
                    rateW = (float) midW / (float) targetwidth;
                    rateH = (float) midH / (float) targetheight;
                    // Same fit step as the plain overload, applied to the turned bitmap so that
                    // the box is compared against the final orientation.
                    rateW = rateW > rateH ? rateW : rateH;

                    midW = (int) Math.floor((float) midW / rateW);
                    midH = (int) Math.floor((float) midH / rateW);
                    newBmp = Bitmap.createScaledBitmap(srcBmp, midW, midH, true);
                }

                // 建立目錄
                if (!targetFile.getParentFile().exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    targetFile.getParentFile().mkdirs();
                }

                // 儲存檔案
                os = new FileOutputStream(targetFile);
                newBmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
            else {
                // Only a source that needs neither downsampling nor turning gets here, and it is
                // copied as it is.
                bSuccess = FileUtil.copy(srcFile, targetFile);
            }
        }
        catch (OutOfMemoryError e) {
            return false;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            closeInputStream(is);
            closeOutputStream(os);
            // Any of the three bitmaps may be shared with another; recycleBitmap skips one that is
            // already recycled.
            recycleBitmap(_srcBmp);
            recycleBitmap(srcBmp);
            recycleBitmap(newBmp);
        }

        return bSuccess;
    }

    /**
     * Close errors are swallowed so that cleanup in finally never replaces the method's result.
     */
    private final static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            }
            catch (IOException e) {
            }
        }
    }

    private final static void closeOutputStream(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Skips null and already-recycled bitmaps, so callers can pass every slot without tracking
     * which ones were set or shared.
     */
    private final static void recycleBitmap(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }
}
