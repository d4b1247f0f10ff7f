/*
 * Runs transfer commands on this handler's thread. It maps each TpanService.MSG transfer id to the
 * matching do* method of the executor and passes the message's Bundle. The executor is set by
 * setExecutor and cleared by removeExecutor.
 */
package com.dallario.tpan.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallario.tpan.serviceimpl.TransferImpl;

public class TransferHandler extends Handler {

  private static final String TAG = "TpanServ.TransferHandler";
  private ITransfer mTransfer;

  @Override
  public void handleMessage(Message msg) {
    // peekData does not create a Bundle, so a message sent without data passes null to the
    // executor.
    Bundle data = msg.peekData();
    // Any executor given to setExecutor must be a TransferImpl, or this cast throws.
    TransferImpl transfer = (TransferImpl) mTransfer;
    // While no executor is set, every message is dropped, including unknown ids.
    if (transfer != null) {
      switch (msg.what) {
      case TpanService.MSG.MSG_ID_DOWNLOAD_FILE:
        transfer.doDownload(data);
        break;
      case TpanService.MSG.MSG_ID_UPLOAD_FILE:
        transfer.doUpload(data);
        break;
      case TpanService.MSG.MSG_ID_RE_DOWNLOAD_FILE:
        transfer.doReDownload(data);
        break;
      case TpanService.MSG.MSG_ID_RE_UPLOAD_FILE:
        transfer.doReUpload(data);
        break;
      case TpanService.MSG.MSG_ID_CANCEL_DOWNLOAD:
        transfer.doCancelDownload(data);
        break;
      case TpanService.MSG.MSG_ID_CANCEL_UPLOAD:
        transfer.doCancelUpload(data);
        break;
      default:
        super.handleMessage(msg);
      }
    }
  }

  public void removeExecutor() {
    this.mTransfer = null;
  }

  public void setExecutor(ITransfer transfer) {
    this.mTransfer = transfer;
  }
}
