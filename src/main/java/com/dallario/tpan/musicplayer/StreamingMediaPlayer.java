/*
 * Downloads a remote file on a background thread into a preallocated ".tmp" file under CACHE, and
 * plays it with a MediaPlayer once enough data is on disk. The public prepareAsync opens the URL
 * stream, and the private overload checks storage and starts the thread running prepare. That loop
 * posts testMediaBuffer after each chunk, so the player is created and checked on the handler's
 * thread. downloadedBytes, mediaPlayer, isInterrupted and t are shared between the two threads.
 * stop and interrupted set the flag, drop posted runnables and interrupt the thread. The
 * no-argument Handler binds to the constructing thread's Looper, so construct the object on a
 * thread that has one.
 */
package com.dallario.tpan.musicplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.dallario.tpan.exception.BadRequestException;
import com.dallario.tpan.exception.NoSpaceException;
import com.dallario.tpan.util.PhoneUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;

/**
 * Plays a remote media file. Acts as a wrapper to MediaPlayer. Prepares the
 * MediaPlayer when the data source is ready.
 * 
 * 
 */
public class StreamingMediaPlayer {

	/**
	 * logger
	 */
	private static final String TAG = "StreamingMediaPlayer";

	/**
	 * sdcard path
	 */
	public static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * temp file save path
	 */
	public String CACHE = null;

	/**
	 * amount read before playback starts
	 */
	private static final int INTIAL_KB_BUFFER = 96 * 10 / 8;

	/**
	 * 当前已经读了多少字节
	 */
	private long downloadedBytes = 0;

	/**
	 * 该音乐多少字节
	 */
	private long mediaLengthInBytes = 0;

	/**
	 * Handler
	 */
	private final Handler handler = new Handler();

	/**
	 * MediaPlayer cannot be on Downloader Thread
	 */
	private volatile MediaPlayer mediaPlayer;

	/**
	 * Thread
	 */
	private volatile Thread t;

	/**
	 * 是否要中止当前线程
	 */
	private volatile boolean isInterrupted = false;

	/**
	 * buffer check posted to the handler
	 */
	private Runnable updater;

	/**
	 * 该音乐文件名
	 */
	private String mFileName = null;

	/**
	 * OnCompletionListener
	 */
	public MediaPlayer.OnCompletionListener completionListener = null;

	/**
	 * OnErrorListener
	 */
	public MediaPlayer.OnErrorListener errorListener = null;

	/**
	 * OnPreparedListener
	 */
	public MediaPlayer.OnPreparedListener prepListener = null;

	private Context mContext;

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	public void setStorageFolder(String cachPath) {
		CACHE = cachPath;
	}

	/**
	 * Opens the specified URL and starts downloading it on a background
	 * thread; the {@code MediaPlayer} is prepared once enough data is read.
	 * 
	 * @param mediaUrl
	 * @throws Exception
	 */
	public void prepareAsync(String mediaUrl, String fileName, long fileSize) throws Exception {
		// Both values are stored before the stream opens, because prepare and the buffer checks
		// read them.
		this.mFileName = fileName;
		this.mediaLengthInBytes = fileSize;
		try {
			// Exceptions other than BadRequestException, such as an IOException from opening the
			// URL, propagate to the caller.
			InputStream istream = new URL(mediaUrl).openStream();
			if (istream != null) {
				prepareAsync(istream, fileName);
			}
		} catch (BadRequestException e) {
			Log.d(TAG, "Open the input stream encountered BadRequestException : " + e.getMessage());
			if (errorListener != null) {
				errorListener.onError(null, 0, 0);
			}
		}
	}

	/**
	 * @param stream
	 * @param fileName
	 * @throws Exception
	 */
	private void prepareAsync(final InputStream stream, final String fileName) throws Exception {
		// Ends any earlier download and playback first. stop sets isInterrupted, and the new
		// thread clears it when it starts.
		stop();
		if (stream == null) {
			throw new IllegalStateException("null stream");
		}
		try {
			// Without an SD card this returns before any thread starts, so no playback or listener
			// call follows.
			boolean sdcardExist = PhoneUtil.checkSdcard();
			if (!sdcardExist) {
				return;
			}
			File file = new File(SDCARD);
			long al = PhoneUtil.getAvailableSize(file);
			// Free space on external storage is compared with the full expected length. Any
			// exception in this block, including NoSpaceException, is printed, and the download
			// still starts.
			if (al < mediaLengthInBytes) {
				throw new NoSpaceException();
			} else {
				// make the path
				File cacheFolder = new File(CACHE);
				if (!cacheFolder.exists()) {
					cacheFolder.mkdirs();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Clears the flag set by the stop call above, so that validateNotInterrupted lets
				// the loop run.
				isInterrupted = false;
				try {
					try {
						prepare(stream);
					} finally {
						// The stream is closed on every path out of prepare, including exceptions.
						closeQuietly(stream);
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), "Unable to initialize the MediaPlayer: " + e.getMessage(), e);
					// Failures that happen while the thread's interrupt flag is set are not
					// reported.
					if (errorListener != null && !Thread.currentThread().isInterrupted()) {
						errorListener.onError(null, 0, 0);
					}
				}
			}
		};
		// t is kept so that stop and interrupted can interrupt the thread.
		t = new Thread(r);
		t.start();
	}

	/**
	 * Surely stops the player and the download thread.
	 */
	public void stop() {
		// The flag is set first so the loop and any running check see it; then posted runnables
		// are dropped and the player stopped.
		isInterrupted = true;
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (t != null) {
			t.interrupt();
		}
		t = null;
	}

	public void reset() {
		// stop runs first so that no download thread or posted check touches mediaPlayer during
		// reset; release below relies on the same order.
		this.stop();
		if (mediaPlayer != null)
			mediaPlayer.reset();
	}

	public void release() {
		this.stop();
		if (mediaPlayer != null)
			mediaPlayer.release();
	}

	public void interrupted() {
		// Same as stop but leaves mediaPlayer alone, so playback continues from what is already on
		// disk.
		isInterrupted = true;
		handler.removeCallbacksAndMessages(null);
		if (t != null) {
			t.interrupt();
		}
		t = null;
	}

	/**
	 * 1.create temp File<br>
	 * 2.read the data stream to temp file
	 * 
	 * @param stream
	 * @throws IOException
	 */
	private void prepare(InputStream stream) throws IOException {
		File cacheFolder = new File(CACHE);
		// mFileName must contain a dot, or substring gets -1 and throws; "song.mp3" becomes
		// "song.tmp".
		File downloadingMediaFile = new File(cacheFolder, this.mFileName.substring(0, this.mFileName.lastIndexOf("."))
				+ ".tmp");
		RandomAccessFile fos = new RandomAccessFile(downloadingMediaFile, "rw");

		// Preallocates the full length by writing one zero byte at the last offset;
		// mediaLengthInBytes must be at least 1, since seeking to -1 throws IOException.
		fos.seek(mediaLengthInBytes - 1);
		fos.writeByte(0);

		int totalBytesRead = 0;
		int numread = 0;
		byte[] buf = new byte[16384];
		do {
			numread = stream.read(buf);
			// read returns -1 at end of stream; 5,000,000 bytes read against 5,000,000 expected is
			// renamed to mFileName.
			if (numread <= 0) {
				fos.close();
				// The download is kept under its final name only when the bytes read equal the
				// expected length; otherwise the file is deleted.
				if (totalBytesRead != mediaLengthInBytes) {
					downloadingMediaFile.delete();
				} else {
					File newaudio = new File(cacheFolder, mFileName);
					downloadingMediaFile.renameTo(newaudio);
				}
				return;
			}
			// Seeks back because the preallocation left the pointer at the end; each chunk goes
			// where the last ended.
			fos.seek(totalBytesRead);
			fos.write(buf, 0, numread);
			totalBytesRead += numread;
			downloadedBytes = totalBytesRead;
			// One check is posted per chunk of up to 16384 bytes.
			testMediaBuffer(downloadingMediaFile);
			// An interrupt from stop or interrupted ends the loop here, leaving the partial ".tmp"
			// file on disk.
			if (Thread.currentThread().isInterrupted()) {
				Log.i(StreamingMediaPlayer.class.getName(), "interrupted");
				fos.close();
				return;
			}
		} while (validateNotInterrupted());
		fos.close();
	}

	/**
	 * Runs after each chunk; when the flag is set, it pauses playback and ends the loop.
	 */
	private boolean validateNotInterrupted() {
		if (isInterrupted) {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 以120kb 为基础，开始播放
	 * 
	 * @param downloadingMediaFile
	 */
	private void testMediaBuffer(final File downloadingMediaFile) {
		// updater holds only the latest check, which startMediaPlayer removes on failure.
		updater = new Runnable() {
			@Override
			public void run() {
				// First branch: no player yet, so the player is started once 120 * 1024 = 122,880
				// bytes, or the whole file, are on disk.
				if (mediaPlayer == null && !isInterrupted) {
					// The threshold is 96 * 10 / 8 = 120 KB, or the whole file when it is smaller.
					if (downloadedBytes >= INTIAL_KB_BUFFER * 1024 || downloadedBytes >= mediaLengthInBytes) {
						try {
							// Once the download is complete, the .tmp file has its final name.
							startMediaPlayer(downloadingMediaFile.exists() ? downloadingMediaFile : new File(CACHE, mFileName));
						} catch (Exception e) {
							Log.e(getClass().getName(), "Error copying buffered conent.", e);
						}
					}
				} else if (!isInterrupted && mediaPlayer != null) {
					try {
						// Runs within 1000 ms of the duration the player reports; any exception
						// releases the player and reports an error.
						if (mediaPlayer.isPlaying() && (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) <= 1000) {
							transferBufferToMediaPlayer();
						}
					} catch (Exception e) {
						if (mediaPlayer != null) {
							mediaPlayer.release();
						}
						if (errorListener != null) {
							errorListener.onError(null, 0, 0);
						}
					}
				}
			}
		};
		handler.post(updater);
	}

	private void startMediaPlayer(File downloadedMediaFile) {
		if (!downloadedMediaFile.exists()) {
			if (errorListener != null) {
				errorListener.onError(null, 0, 0);
			}
		} else {
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				// assign completionListener and errorListener
				mediaPlayer.setOnErrorListener(errorListener);
				mediaPlayer.setOnCompletionListener(completionListener);
				FileInputStream fis = new FileInputStream(downloadedMediaFile);
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();
				// The player is prepared but not started; starting is left to the caller.
				fireDataPreloadComplete();
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error initializing the MediaPlaer." + e.getMessage(), e);
				// mediaPlayer is nulled so that the next posted check can try creating the player
				// again.
				handler.removeCallbacks(updater);
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (errorListener != null) {
					errorListener.onError(null, 0, 0);
				}
			}
		}
	}

	private void transferBufferToMediaPlayer() {
		Log.d("tag", "transferBufferToMediaPlayer");
		// Called only while playing, so isPlaying is true and playback always resumes. For
		// example, 30,000 of 60,000 ms is 50% played, and 3,000,000 of 5,000,000 bytes is 60%
		// downloaded.
		boolean isPlaying = mediaPlayer.isPlaying();
		mediaPlayer.pause();
		int playedPercent = 0;
		if (mediaPlayer.getDuration() > 0) {
			// The guards on zero duration and zero length avoid division by zero.
			playedPercent = (mediaPlayer.getCurrentPosition() * 100) / mediaPlayer.getDuration();
		}
		int downloadedPercent = 0;
		if (mediaLengthInBytes > 0) {
			downloadedPercent = (int) ((100 * downloadedBytes) / mediaLengthInBytes);
		}
		if (isPlaying || playedPercent < downloadedPercent) {
			mediaPlayer.start();
		}
	}

	private void fireDataPreloadComplete() {
		// Posted rather than called directly, so onPrepared runs after the current handler
		// runnable, with a null player argument.
		Runnable updater = new Runnable() {
			public void run() {
				if (prepListener != null) {
					prepListener.onPrepared(null);
				}
			}
		};
		handler.post(updater);
	}

	/**
	 * close
	 * 
	 * @param c
	 */
	public static void closeQuietly(Closeable c) {
		// Null is a no-op; a failed close is rethrown as IllegalStateException.
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception ignored) {
			throw new IllegalStateException("Failed to close object", ignored);
		}
	}

	/**
	 * Before the player exists, start, pause and seekTo do nothing, position and duration read 0,
	 * and isPlaying is false.
	 */
	public void start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	public void seekTo(int msec) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
		}
	}

	public int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}

	public long getContentLength() {
		// The length given to prepareAsync, not one read from the server.
		return mediaLengthInBytes;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public int getDuration() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

}
