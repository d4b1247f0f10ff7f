/*
 * Runs a full-screen popup music player over a FileInfoSource playlist, using a NewMediaPlayer for
 * playback. Button taps, track completion, errors and showing the popup all go through
 * execute(id), and PlayTask hands each id back to the UI thread as play, pause, stop, next or
 * preview. Playback state reaches the views through the inner handler's messages. A PLAY message
 * starts two self-posting runnables: updater refreshes the times every 100 ms and notification
 * refreshes the seek bar every 500 ms, until a STOP message removes both. setFileInfoSource must
 * be called before showPopupWindow, otherwise play() finds no source and only stops.
 */
package com.dallario.tpan.musicplayer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.tpan.R;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.util.FileUtil;
import com.dallario.tpan.util.StringUtil;

import java.io.File;

public class MusicPlayerPopup {
	private static final String TAG = "MusicPlayerPopup";
	
	/**
	 * Message codes for the inner handler; they are a separate set from the numeric ids passed to
	 * execute().
	 */
	private static final int UPDATE_VIEW_MSG_PLAY = 1;
    private static final int UPDATE_VIEW_MSG_STOP = 2;
    private static final int UPDATE_VIEW_MSG_PAUSE = 3;
    private static final int UPDATE_VIEW_MSG_ERROR = 4;

	private Context mContext;
	private PopupWindow mPopupWindow;
	private Handler mHandler;
	private View mView;
	private SeekBar bar;
	private ImageView play;
	private TextView totalTime;
	private TextView currentTime;
	private TextView musicTitle;
	private FileInfoSource mFileInfoSource;
	
    private String currentPlayingMusicURL;
    private String lastPlayingMusicURL;

    private String currentPlayingMusicName;
    private String lastPlayingMusicName;
    private long currentPlayingFileSize;
    private long lastPlayingFileSize;
    /**
     * Seek target in milliseconds, computed while the user drags and applied only when the finger
     * lifts.
     */
    private int seekprg;
    /**
     * True between touch down and touch up, so fireDataLoadUpdate does not move the thumb under
     * the user's finger.
     */
    private boolean onBarTouch = false;
    private long increContentlength = 1;
	private long mediaContentLength = 1;
    /**
     * Replaced by a fresh instance in play() for every track, so other methods must read this
     * field each time rather than keep a reference.
     */
    private NewMediaPlayer player = null;
	protected File m_CurrentStorageFolder;// 預設儲存播放音樂的資料夾
    protected PlayTask playTask;

	public MusicPlayerPopup(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		// initView must run first, because the PopupWindow wraps mView; initPlayer ensures
		// getPlayerState() has a player to ask before the first track.
		initView();
		initPupupWindow();
		initPlayer();
	}

	public void setFileInfoSource(FileInfoSource fileInfoSource) {
		mFileInfoSource = fileInfoSource;
	}	

	public void showPopupWindow() {
		if (mPopupWindow != null) {
			mPopupWindow.showAtLocation(mView, Gravity.CENTER, 0, 0);
		}
		// The window is shown before play is queued, since onPrepared only starts playback while
		// the popup is showing.
		execute(1);
	}

	public void closePopupWindow() {
		// Besides stopping, resets the icon, times and bars directly and removes both repeating
		// runnables, so nothing keeps rescheduling after close.
		if (player.getPlayerState() != PlayerStateEnum.STOPPED) {
			stop();
			play.setImageResource(R.drawable.music_player_pause_style);
			currentTime.setText("00:00");
			totalTime.setText("00:00");
			bar.setProgress(0);
			bar.setSecondaryProgress(0);
			handler.removeCallbacks(updater);
			handler.removeCallbacks(notification);
		}
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}
	
	public boolean isShowing() {
		boolean showing = false;
		if (mPopupWindow != null) {
			showing = mPopupWindow.isShowing();
		}
		return showing;
	}
	
	/**
	 * Cancels any previous task before starting a new one. AsyncTask.publishProgress does nothing
	 * once a task is cancelled, so an action whose id has not been published yet is dropped in
	 * favour of the latest one.
	 */
	private void execute(int id) {
	    if (playTask != null) {
	    	playTask.cancel(true);
	        playTask = null;
	    }
	    playTask = new PlayTask();
	    playTask.execute(id);
	}

	private void initPupupWindow() {
		mPopupWindow = new PopupWindow(mView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, false);
		mPopupWindow.setOnDismissListener(mOnDismissListener);
		// Translucent black fill behind the player content.
		ColorDrawable dw = new ColorDrawable(0x66000000);
		mPopupWindow.setBackgroundDrawable(dw);
	}

	private void initPlayer(){
		if(player == null){
			player = new NewMediaPlayer(mContext);
		}
	}
	
	private void initView() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.widget_popup_music_player, null);
		ImageView close = (ImageView)mView.findViewById(R.id.close);
		close.setOnClickListener(mOnClickListener);
		musicTitle = (TextView)mView.findViewById(R.id.title);
		musicTitle.setText("正在缓冲...");
		bar = (SeekBar)mView.findViewById(R.id.seekbar);
		bar.setProgress(0);
		// A maximum of 100 makes both progress values percentages, which fireDataLoadUpdate and
		// the seek listener rely on.
		bar.setMax(100);
		bar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		bar.setOnTouchListener(mOnTouchListener);
		
		currentTime = (TextView)mView.findViewById(R.id.current_time);
		totalTime = (TextView)mView.findViewById(R.id.total_time);
		
		currentTime.setText("00:00"); 
		totalTime.setText("00:00");
		
		play = (ImageView)mView.findViewById(R.id.play);
		ImageView preview = (ImageView)mView.findViewById(R.id.preview);
		ImageView next = (ImageView)mView.findViewById(R.id.next);
		
		play.setOnClickListener(mOnClickListener);
		preview.setOnClickListener(mOnClickListener);
		next.setOnClickListener(mOnClickListener);
	}

	/**
	 * Stops the current track, steps the source back, then re-checks the result. A null URL, or a
	 * local path that is not audio, goes to refreshPreviewEmptyURL, which steps again or clears
	 * the URL at index 0. play() then reads whatever the source now holds.
	 */
	private void preview(){
		handler.sendEmptyMessage(UPDATE_VIEW_MSG_STOP);
		if (player.getPlayerState() != PlayerStateEnum.STOPPED) {
			stop();
		}
		if (mFileInfoSource != null) {
			mFileInfoSource.preview();
			String url = mFileInfoSource.getCurrentPlayURL();
			if (url != null) {
				// http URLs skip the MIME check because they are streamed, not read from a local
				// file.
				if (!url.startsWith("http://")) {
					File tmpFile = new File(url);
					if(!FileUtil.getMIMEType(tmpFile).startsWith("audio")){
						mFileInfoSource.refreshPreviewEmptyURL();
					}
				} 
			}else {
				mFileInfoSource.refreshPreviewEmptyURL();
			}
		}
		play();
	}
	
	/**
	 * Same sequence as preview() but forwards, with refreshNextEmptyURL clearing the URL on the
	 * last entry.
	 */
	private void next(){
		handler.sendEmptyMessage(UPDATE_VIEW_MSG_STOP);
		if (player.getPlayerState() != PlayerStateEnum.STOPPED) {
			stop();
		}
		if (mFileInfoSource != null) {
			mFileInfoSource.next();
			String url = mFileInfoSource.getCurrentPlayURL();
			if (url != null) {
				if (!url.startsWith("http://")) {
					File tmpFile = new File(url);
					if(!FileUtil.getMIMEType(tmpFile).startsWith("audio")){
						mFileInfoSource.refreshNextEmptyURL();
					}
				} 
			}else {
				mFileInfoSource.refreshNextEmptyURL();
			}
		}
		play();
	}
	
	/**
	 * Builds a fresh NewMediaPlayer for every track, ending the last one's download. http URLs
	 * stream into the storage folder, while local paths must pass the audio check.
	 */
	private void play(){
		String url = null;
		if (mFileInfoSource != null) {
			// The returned value is discarded; the call refreshes the source's cached URL, name
			// and size, which the next line and the fields below read.
			url = mFileInfoSource.getCurrentPlayURL();
    	}
		// A null cached URL means there is no playable entry in that direction, so the only action
		// is to stop.
		if (mFileInfoSource == null || (url = mFileInfoSource.getCurrentFileDataSource()) == null) {
			if (player.getPlayerState() != PlayerStateEnum.STOPPED) {
				stop();
			}
		} else {
			m_CurrentStorageFolder = mFileInfoSource.getCurrentStorageFolder();
	        currentPlayingMusicURL = mFileInfoSource.getCurrentFileDataSource();
	        currentPlayingMusicName = mFileInfoSource.getCurrentFileDataName();
	        currentPlayingFileSize = mFileInfoSource.getCurrentFileDataSize();
			// The old player is interrupted before the field is overwritten, since it is not
			// reachable from here afterwards.
			player.interrupted();
			player = new NewMediaPlayer(mContext);
			player.reset();
			try {
				player.setmOnCompletionListener(mOnCompletionListener);
				player.setmOnPreparedListener(mOnPreparedListener);
				player.setmOnErrorListener(mOnErrorListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
            try {
                // Streaming needs the storage folder from the source; if it is null,
                // getAbsolutePath throws and the catch below only logs it.
                if(currentPlayingMusicURL.startsWith("http://")){
                    musicTitle.setText("正在缓冲...");
                    player.setStorageFolder(m_CurrentStorageFolder
                            .getAbsolutePath());
                    player.setDataSource(currentPlayingMusicURL, currentPlayingMusicName, currentPlayingFileSize);
                	player.prepare();
                }else{
            		File tmpFile = new File(currentPlayingMusicURL);
                	// Only a local audio file is prepared and remembered as the last good track.
                	// For any other file the fields are rolled back to that track, so the title
                	// shows what last played.
                	if(FileUtil.getMIMEType(tmpFile).startsWith("audio")){
                		player.setDataSource(currentPlayingMusicURL, currentPlayingMusicName, currentPlayingFileSize);
                        player.prepare();
                		lastPlayingMusicURL = currentPlayingMusicURL;
                		lastPlayingMusicName = currentPlayingMusicName;
                        lastPlayingFileSize = currentPlayingFileSize;
                	}else{
                		currentPlayingMusicURL = lastPlayingMusicURL;
                		currentPlayingMusicName = lastPlayingMusicName;
                        currentPlayingFileSize = lastPlayingFileSize;
        				if (player.getPlayerState() != PlayerStateEnum.STOPPED) {
        					stop();
        				}
                	}
                }
            }catch(Exception e){
                e.printStackTrace();
            }
		}
	}
	
	/**
	 * The message is chosen from the state before player.pause() runs: PAUSED sends PLAY, which
	 * restores the icon and restarts the loops, and PLAYING sends PAUSE.
	 */
	private void pause() {
		if (player.getPlayerState() == PlayerStateEnum.PAUSED) {
			handler.sendEmptyMessage(UPDATE_VIEW_MSG_PLAY);
		}else if (player.getPlayerState() == PlayerStateEnum.PLAYING) {
			handler.sendEmptyMessage(UPDATE_VIEW_MSG_PAUSE);
		}
		player.pause();
	}
	
	private void stop() {
		// The STOP message resets the views and removes both runnables even when the player is
		// already stopped.
		handler.sendEmptyMessage(UPDATE_VIEW_MSG_STOP);
		if (player.getPlayerState() != PlayerStateEnum.STOPPED) {
			player.pause();
			player.release();
		} 
	}
	
	/**
	 * Position and duration are read only while PLAYING, and the text changes only when the
	 * duration is positive, so a paused track keeps its last times. The method always reposts
	 * itself after 100 ms, until a STOP message removes it.
	 */
	private void updataTime() {
        int duration = 0;
        int position = 0;

        if (player.getPlayerState() == PlayerStateEnum.PLAYING) {
        	position = player.getCurrentPosition();
            duration = player.getDuration();
        }
        
        if (duration > 0) {
            currentTime.setText(StringUtil.timeToString(position));
            totalTime.setText(StringUtil.timeToString(duration));
        }
        handler.postDelayed(updater, 100);
    }
	
	private void fireDataLoadUpdate() {
        if (player.getCurrentDataSource()!=null &&
        		player.getCurrentDataSource().startsWith("http://")){
                increContentlength = player.getIncreContentlength();
                mediaContentLength = player.getContentLength();
                // Double arithmetic avoids integer division truncating to 0: 1,500,000 of
                // 6,000,000 bytes gives 0.25 * 100 = 25.
                bar.setSecondaryProgress((int) (increContentlength * 1.0 / mediaContentLength * 100));
            if (
            		player.getPlayerState() == PlayerStateEnum.PLAYING) {
            	
            	int position = player.getCurrentPosition();
 	           	int duration = player.getDuration();
 	           	if (!onBarTouch && duration > 0) {
 	           		// Multiplying before dividing keeps the integer percentage: 30000 ms of 120000
 	           		// ms gives 3000000 / 120000 = 25.
 	           		bar.setProgress(position*100/duration);
 	           	}
            }
        } else {
        	if (player.getCurrentDataSource()!=null &&
            		player.getPlayerState() == PlayerStateEnum.PLAYING) {
        	   	int position = player.getCurrentPosition();
	           	int duration = player.getDuration();
	           	if (!onBarTouch && duration > 0) {
	           		bar.setProgress(position*100/duration);
	           	}
            }
        }
        // Reposts itself every 500 ms whatever the state, until a STOP message removes it.
        handler.postDelayed(notification, 500);
    }

	/**
	 * Asks the owner's handler to refresh, then stops a running player, or only interrupts one
	 * that is already stopped.
	 */
	private PopupWindow.OnDismissListener mOnDismissListener = new PopupWindow.OnDismissListener() {
		public void onDismiss() {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(CallBackImpl.CBMSG.MSG_ID_REFRESH);
			}
			if (player.getPlayerState() != PlayerStateEnum.STOPPED) {
				handler.sendEmptyMessage(UPDATE_VIEW_MSG_STOP);
				stop();
			} else {
				if(player != null){
					player.interrupted();
		        }
			}
		}
	};
	
	/**
	 * Created without a Looper argument, so it runs on the thread that builds the popup, which the
	 * view updates below require.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_VIEW_MSG_PLAY:
				musicTitle.setText(currentPlayingMusicName);
				play.setImageResource(R.drawable.music_player_play_style);
				updataTime();
				fireDataLoadUpdate();
				break;
			case UPDATE_VIEW_MSG_STOP:
				// removeCallbacks clears every pending post of each runnable, which ends both
				// repeating loops.
				handler.removeCallbacks(updater);
				handler.removeCallbacks(notification);
				bar.setProgress(0);
				bar.setSecondaryProgress(0);
				currentTime.setText("00:00");
				play.setImageResource(R.drawable.music_player_pause_style);
				break;
			case UPDATE_VIEW_MSG_PAUSE:
				play.setImageResource(R.drawable.music_player_pause_style);
				break;
			case UPDATE_VIEW_MSG_ERROR:
				Toast.makeText(mContext, "音乐文件受损,播放停止！", Toast.LENGTH_SHORT).show();
				musicTitle.setText(currentPlayingMusicName);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * A finished track advances to the next entry through the same path as the next button.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			execute(4);
		}
	};
	
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion and skip to the next track.
			execute(3);
			handler.sendEmptyMessage(UPDATE_VIEW_MSG_ERROR);
			return true;
		}
	};
	
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			// A track that finishes preparing after the popup closed is not started.
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				player.start();
				handler.sendEmptyMessage(UPDATE_VIEW_MSG_PLAY);
			}
		}
	};

	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.close:
				if (mPopupWindow != null) {
					closePopupWindow();
				}
				break;
				
			case R.id.preview:
				execute(5);
				break;

			case R.id.play:
				// Any state other than STOPPED goes to pause(), which picks its message from
				// whether the player is playing or paused.
				if (player.getPlayerState() == PlayerStateEnum.STOPPED) {
					execute(1);
				} else {
					execute(2);
				}
				break;

			case R.id.next:
				execute(4);
				break;

			default:
				break;
			}			
		}
	};
	
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (!fromUser) {
				return;
			}
			// Only user drags set the target: at progress 40 with a 200000 ms duration, seekprg =
			// 200000 * 40 / 100 = 80000.
			seekprg = player.getDuration() * progress / 100;
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};
	
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				onBarTouch = true;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				onBarTouch = false;
				// for streamed sources only seek within the buffered part
				if(player.getCurrentDataSource() != null && player.getCurrentDataSource().startsWith("http://")){
	                // With secondary progress 25 and a 200000 ms duration, secondPrg = 50000, so a
	                // target of 80000 is ignored and playback stays where it was.
	                int secondPrg = bar.getSecondaryProgress() * player.getDuration() / 100;
	                if(seekprg < secondPrg){
	                		player.seekTo(seekprg);
	                }
				}else{
					player.seekTo(seekprg);
				}
			}
			// Returning false lets the SeekBar handle the same touch, so the thumb still follows
			// the drag.
			return false;
	}
	};
	
	private Runnable updater = new Runnable() {

        @Override
        public void run() {
            updataTime();
        }

    };
    
    private Runnable notification = new Runnable() {
        @Override
        public void run() {
            fireDataLoadUpdate();
        }
    };

	/**
	 * doInBackground only publishes the id, so the switch in onProgressUpdate runs on the UI
	 * thread, where the player and views are used.
	 */
	private class PlayTask extends AsyncTask<Integer, Integer, Void> {
	    @Override
	    protected Void doInBackground(Integer... params) {
	        Integer id = params[0];
	        publishProgress(id);
	        return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	        Integer id = values[0];
	        switch (id) {
            case 1:
            	play();
            	break;
            case 2:
            	pause();
	        	break;
            case 3:
            	stop();
	        	break;
            case 4:
	        	next();
	        	break;
            case 5:
	        	preview();
	        	break;
            default:
                break;
	        }
	    }
	}
}
