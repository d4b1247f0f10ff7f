package com.dallario.tpan.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.dallario.tpan.db.adapter.DownloadHistoryAdapter;
import com.dallario.tpan.db.adapter.UploadHistoryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The transfer history rows that the queues and killMe rest on. */
@RunWith(RobolectricTestRunner.class)
public class TransferHistoryTest {

	@Test
	public void unfinishedRowsFailThenClearWhileFinishedStay() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		UploadHistoryAdapter up = new UploadHistoryAdapter();
		DownloadHistoryAdapter down = new DownloadHistoryAdapter();
		up.create(db);
		down.create(db);
		up.open(db);
		down.open(db);
		for (int state : new int[] { 0, 1, 2, -1 }) {
			up.insertRecord("f" + state, "/", "/sd/u" + state, 10, 0, new Date(), 1, state, 0, 0);
			down.insertRecord("f" + state, "/", "/sd/d" + state, 10, 0, new Date(), 1, state, 0, 0);
		}
		assertEquals(2, down.getDownLoadingFilePaths().size());

		assertEquals(2, up.changeState2Failed());
		assertEquals(2, down.changeState2Failed());
		assertEquals(0, down.getDownLoadingFilePaths().size());
		assertEquals(-5, up.fetchOne(1).getErrorCode());
		assertEquals(-1, down.fetchOne(2).getState());
		assertNull(up.fetchOne(99));
		assertNull(down.fetchOne(99));

		down.updateState(1, 0);
		assertEquals(1, down.clearDownloadNow());
		assertEquals(0, up.clearUploadNow());
		assertEquals(3, down.fetchAll().size());
		assertEquals(4, up.clearUploadHistory());
		assertEquals(0, up.fetchAll().size());
	}
}
