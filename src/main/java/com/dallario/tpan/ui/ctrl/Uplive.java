/*
 * Checks for and fetches an update package. getUpliveXml downloads a descriptor XML to a local
 * file and fills an UpliveXml from it. downloadSetupPackage then uses that descriptor's URL and
 * CRC to fetch and verify the package. setLocalInfo must be called before both steps, since they
 * write to the paths it sets. cancelDownload sets a flag that DownloadObserver reports back to
 * UpliveHelper.download while the package is fetched.
 */
package com.dallario.tpan.ui.ctrl;

import java.io.File;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Uplive {
	private UpliveXml mUpliveXml = null;
	private String mUplivexmlLocalPath = null;
	private String mPackageLocalPath = null;
	private String mUpliveXmlUrl = null;
	
	private boolean mHasCanceled = false;
	
	public Uplive(String upliveXmlUrl) {
		mUpliveXmlUrl = upliveXmlUrl;
		mUpliveXml = new UpliveXml();
	}
	
	public void setLocalInfo(String uplivexmlLocalPath, String packageLocalPath) {
		mUplivexmlLocalPath = uplivexmlLocalPath;
		mPackageLocalPath = packageLocalPath;
	}

    /**
     * When the URL or the XML local path is missing, nothing is downloaded and the unfilled
     * UpliveXml made in the constructor is returned. The download's result is not checked. A parse
     * failure returns null and leaves mUpliveXml null for later calls.
     */
    public UpliveXml getUpliveXml() {
    	if (mUpliveXmlUrl != null && mUpliveXmlUrl.length() > 0) {
        	if (mUplivexmlLocalPath != null && mUplivexmlLocalPath.length() > 0) {
        		UpliveHelper.download(mUpliveXmlUrl, mUplivexmlLocalPath, null);
        		try {
        			readXml();
        		} catch (Exception ex) {
        			mUpliveXml = null;
        		}
        	}
    	}
    	return mUpliveXml;
    }

	/**
	 * The local copy is deleted only after a successful read. If read throws, the file stays.
	 */
	private void readXml() throws Exception {
		Serializer serializer = new Persister();
		File file = new File(mUplivexmlLocalPath); 
		serializer.read(mUpliveXml, file);
		file.delete();
	}
	
	public boolean downloadSetupPackage() {
		boolean result = false;
		// Reset on each call, so a cancel from an earlier download does not stop this one.
		mHasCanceled = false;
		File file = new File(mPackageLocalPath);
    	// An existing file whose CRC already matches is accepted without downloading again. On a
    	// mismatch the code falls through and downloads to that same path.
    	if (file.exists()) {
        	String crc = UpliveHelper.getCrc(mPackageLocalPath);
        	boolean bCrcCheckOk = crc.equalsIgnoreCase(mUpliveXml.getCRC());
    		if (bCrcCheckOk) {
    			return bCrcCheckOk;
    		}
    	}
		if (UpliveHelper.download(mUpliveXml.getUpdateUrl(), mPackageLocalPath, new DownloadObserver())) {
        	String crc = UpliveHelper.getCrc(mPackageLocalPath);
        	// The result is true only when the download reports success and the new file's CRC
        	// equals the descriptor's, compared case-insensitively.
        	result = crc.equalsIgnoreCase(mUpliveXml.getCRC());
		}
		return result;
	}

	public void cancelDownload() {
		mHasCanceled = true;
	}
	
	public class DownloadObserver implements UpliveHelper.IDownloadObserver
	{
		@Override
		public void onProgress(int downloaded_size, long total_size) {
		}

		@Override
		public boolean canceled() {
			return mHasCanceled;
		}
	}
}
