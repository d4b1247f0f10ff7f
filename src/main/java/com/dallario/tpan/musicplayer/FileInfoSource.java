package com.dallario.tpan.musicplayer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.service.ICaller;
import com.dallario.tpan.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * Holds one playlist, either remote FileInfo3 entries or local Files depending on the constructor
 * used, plus the current index and the cached URL, name and size of the entry at that index.
 */
public class FileInfoSource {
	private static final String TAG = "FileInfoSource";
    private List<Common.FileInfo3> playData; 
    private List<File> playFileData;
    protected ICaller mCaller;
    private File m_CurrentStorageFolder;// 預設儲存播放音樂的資料夾
	/**
	 * Shared by both list kinds. next() clamps it to size - 1 and preview() clamps it to 0.
	 */
	private int playIndex = 0;
    private String currentPlayingMusicURL;
    private String currentPlayingMusicName;
    private long currentPlayingFileSize;
    /**
     * Index of the last entry that resolved as audio. isFirstOne() and isLastOne() roll playIndex
     * back to it.
     */
    private int lastPlayingIndex;
    private Context mContext;
    
	public FileInfoSource(Context context, List<Common.FileInfo3> mPlayData) {
		mContext = context;
		playData = mPlayData;
	}
	
	/**
	 * The int argument is never read. List<File> and List<FileInfo3> erase to the same type, so
	 * this overload needs a different parameter list.
	 */
	public FileInfoSource(Context context, List<File> mPlayData, int type) {
		mContext = context;
		playFileData = mPlayData;
	}
   
	public void refreshPlayIndex(int index){
    	playIndex = index;
    }
	public void setICaller(ICaller iCaller){
		mCaller = iCaller;
    }
    public void setFile(File file){
    	m_CurrentStorageFolder = file;
    }
    /**
     * Steps back one entry, staying at 0, then lets isFirstOne() resolve the entry and possibly
     * step further back or revert the index.
     */
    public void preview(){
    	if (playIndex <= 0) {
    		playIndex = 0;
		}else{
			playIndex--;
		}
    	isFirstOne();
    }
    /**
     * Steps forward one entry, staying at size - 1, then lets isLastOne() step further or revert.
     * Only the list set by the constructor is non-null, so only one block runs.
     */
    public void next(){
    	if (playData != null) {
    		if (playIndex >= playData.size() - 1) {
    			playIndex = playData.size() - 1 ;
    		}else{
    			playIndex++;
    		}
		}
    	if (playFileData != null) {
    		if (playIndex >= playFileData.size() - 1) {
    			playIndex = playFileData.size() - 1;
    		}else{
    			playIndex++;
    		}
    	}
    	isLastOne();
    }
    public String getCurrentFileDataSource(){
    	return currentPlayingMusicURL;
    }
    public String getCurrentFileDataName(){
    	return currentPlayingMusicName;
    }
    public long getCurrentFileDataSize(){
    	return currentPlayingFileSize;
    }
    public File getCurrentStorageFolder(){
    	return m_CurrentStorageFolder;
    }
    /**
     * Resolves the entry at playIndex and caches its URL, name and size. Callers then read the
     * cached values through the getters.
     */
    public String getCurrentPlayURL(){
    	if (playData != null) {
    		Common.FileInfo3 fInfo = playData.get(playIndex);
    		int prop = fInfo.getProp();
    		// When bit 0 of prop is set, the URL becomes null and the name and size keep the
    		// previous entry's values.
    		if ((prop & 1) == 1) {
    			currentPlayingMusicURL = null;
			}else{
				String parent_id = fInfo.getParentId();
				String file_id =fInfo.getId();
				String file_name =fInfo.getName();
				long file_size = fInfo.getSize();
	    		currentPlayingMusicName = file_name;
	    		currentPlayingFileSize = file_size;
	    		File targetFile = new File(m_CurrentStorageFolder, file_name);
	    		String target_path = targetFile.getPath();
	    		// The audio check uses only the file name, so it runs before any copy exists
	    		// locally.
	    		if(FileUtil.getMIMEType(targetFile).startsWith("audio")){
					try {
						// A zero-length copy counts as absent, so the URI is requested from
						// mCaller again.
						if(targetFile.exists() && targetFile.length() > 0){
							currentPlayingMusicURL = targetFile.getAbsolutePath();
						}else {
							currentPlayingMusicURL = mCaller.getFileUriString(parent_id,
									file_id,
									target_path,
									0);
						}

					} catch(RemoteException e){
						Log.e(TAG, "Play Music RemoteException", e);
					}
					// Only entries that pass the audio check become the rollback target.
					lastPlayingIndex = playIndex;
	    		}else{
    				currentPlayingMusicURL = null;
	    		}
			}
		}
    	// Non-audio local files still get a URL. Callers check the MIME type before playing.
    	if (playFileData != null) {
    		File f = playFileData.get(playIndex);
    		currentPlayingMusicURL = f.getAbsolutePath();
    		currentPlayingMusicName = f.getName();
    		currentPlayingFileSize = f.length();
    		if(FileUtil.getMIMEType(f).startsWith("audio")){
    			lastPlayingIndex = playIndex;	    		
    		}
    	}
    	return currentPlayingMusicURL;
    }
    /**
     * Skips past an unplayable entry. At the end of the list it clears the URL instead, so play()
     * stops.
     */
    public void refreshNextEmptyURL(){
    	if (playData != null) {
			if (playIndex < playData.size() - 1) {
				next();
			}else{
				currentPlayingMusicURL = null;
			}
		}else if (playFileData != null) {
			if (playIndex < playFileData.size() - 1) {
				next();
			}else{
				currentPlayingMusicURL = null;
			}
		}
    }
    public void refreshPreviewEmptyURL(){
    	if (playData != null) {
			if (playIndex != 0) {
				preview();
			}else{
				currentPlayingMusicURL = null;
			}
		}else if (playFileData != null) {
			if (playIndex != 0) {
				preview();
			}else{
				currentPlayingMusicURL = null;
			}
		}
    }
    /**
     * Calling getCurrentPlayURL() here refreshes the cached fields as a side effect. An entry
     * without a URL is stepped over, and only at index 0 does it trigger the rollback.
     */
    private void isFirstOne(){
    	if (playData != null) {
    		String url = getCurrentPlayURL();
    		if (url == null && playIndex > 0) {
    			preview();
    		} else if (playIndex == 0 && playData.size() > 1 || url == null) {
    			playIndex = lastPlayingIndex;
    			Toast.makeText(mContext,"已是第一首", Toast.LENGTH_SHORT).show();
    		}
    	}
		if (playFileData != null) {
    		File f = playFileData.get(playIndex);
    		String type = FileUtil.getMIMEType(f);
    		// A non-audio entry is stepped over. At index 0 the message is always shown, but the
    		// index reverts only when the entry is not audio.
    		if (!type.startsWith("audio") && playIndex > 0) {
    			preview();
    		} else if (playIndex == 0 && playFileData.size() > 1) {
    			if(!type.startsWith("audio")){
    				playIndex = lastPlayingIndex;
    				Toast.makeText(mContext,"已是第一首", Toast.LENGTH_SHORT).show();
        		}else {
        			Toast.makeText(mContext,"已是第一首", Toast.LENGTH_SHORT).show();
				}
    		}
		}
    }
    
    /**
     * Mirror of isFirstOne() for the end of the list. An entry without a URL is stepped over, and
     * only on the last entry does it, or being there, trigger the rollback.
     */
    private void isLastOne(){
    	if (playData != null) {
    		String url = getCurrentPlayURL();
    		if (url == null && playIndex < playData.size() - 1) {
    			next();
    		} else if (playData.size() > 0 && playIndex == playData.size() - 1 || url == null) {
				playIndex = lastPlayingIndex;
				Toast.makeText(mContext,"已是最后一首", Toast.LENGTH_SHORT).show();
			}
		}
    	if (playFileData != null) {
    		File f = playFileData.get(playIndex);
    		String type = FileUtil.getMIMEType(f);
    		// A non-audio entry before the last is stepped over. On the last entry only a non-audio
    		// one reverts the index; the last audio entry just shows the message.
    		if (!type.startsWith("audio") && playIndex < playFileData.size() - 1) {
    			next();
    		} else if (playFileData.size() > 0 && playIndex == playFileData.size() - 1 || !type.startsWith("audio")) {
    			if(!type.startsWith("audio")){
    				playIndex = lastPlayingIndex;
    				Toast.makeText(mContext,"已是最后一首", Toast.LENGTH_SHORT).show();
        		}else {
        			Toast.makeText(mContext,"已是最后一首", Toast.LENGTH_SHORT).show();
				}
			}
		}
    }
    
}
