/*
 * Declares the accessor contract shared by upload and download records, so code can handle either
 * kind through one type: id, file and parent ids, path, total size, transferred size, transfer
 * time, type, state, task id and error code.
 */
package com.dallario.tpan.db.model;

import java.util.Date;

public abstract class HistoryItem {

	abstract public int getId();

	abstract public void setId(int id);

	abstract public String getFileId();

	abstract public void setFileId(String file_id);

	abstract public String getPath();

	abstract public void setPath(String path);

	abstract public long getSize();

	abstract public void setSize(long size);

	abstract public long getTransferSize();

	abstract public void setTransferSize(long download_size);

	abstract public Date getTransferTime();

	abstract public void setTransferTime(Date down_time);

	abstract public int getType();

	abstract public void setType(int down_type);

	abstract public int getState();

	abstract public void setState(int state);

	abstract public int getTaskId();

	abstract public void setTaskId(int task_id);

	abstract public int getErrorCode();

	abstract public void setErrorCode(int errorCode);
	
	abstract public String getParentId();

	abstract public void setParentId(String parent_id);

}
