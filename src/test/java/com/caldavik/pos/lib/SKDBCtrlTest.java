/*
 * Each test starts PosHost, initializes the local database and opens the app-wide SKDBCtrl on
 * 127.0.0.1. The tests cover a print request written by openDrawer, inserts and updates through
 * editable recordsets, a parameterized exec, ids from getRowId, binary reads, server error text
 * and reconnecting through DialogTestDB.
 */
package com.caldavik.pos.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import stub.PosHost;

/** The client's SQL Server layer (SKDBCtrl type 2, SKRecordset) against the posdb stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SKDBCtrlTest {
	private SKDBCtrl mDb;

	@Before
	public void open() throws Exception {
		PosHost.start();
		assertEquals(MercuryPOSApp.DBERR_SUCC, MercuryPOSApp.initLocalDatabase(RuntimeEnvironment.getApplication(), 0));
		// This is the shared object, so the last test can close it and expect DialogTestDB to open
		// it again.
		mDb = MercuryPOSApp.appDataDB;
		assertTrue(mDb.open("127.0.0.1"));
	}

	@Test
	public void printRequestGoesInAsBatchEditableRowAndUpdate() throws Exception {
		// insert ... select @@IDENTITY through openQuest, an insert through openEditable, then exec
		assertEquals(CPrintMgmt.PRINT_ERROR_NONE, new CPrintMgmt().openDrawer(null, "Kitchen Printer", "27,112,0,64"));
		SKRecordset datas = mDb.openQuest("select r.Status, r.ToPrinter, p.Name from posPrintRequest r "
				+ "inner join posPrintRequestParams p on r.ReqId = p.ReqId where p.Value = '27,112,0,64'");
		assertTrue(datas.next());
		assertEquals(1, datas.getInt("Status"));
		assertEquals("Kitchen Printer", datas.getString("ToPrinter"));
		assertEquals("Code", datas.getString("Name"));
		datas.close();
	}

	@Test
	public void editableRowsGetTheirIdentityAndTakeUpdates() throws Exception {
		// The condition 1 = 0 returns no rows but keeps the column layout, so the insert row is
		// the only row.
		SKRecordset datas = mDb.openEditable("select ParamId, ReqId, Name, Value from posPrintRequestParams where 1 = 0");
		datas.moveToInsertRow();
		datas.updateInt("ReqId", 77);
		datas.updateString("Name", "Copies");
		datas.updateString("Value", "1");
		datas.insertRow("posPrintRequestParams");
		// ParamId was never set, so a positive value on the last row shows the inserted row came
		// back with its generated identity.
		assertTrue(datas.last());
		int id = datas.getInt("ParamId");
		assertTrue(id > 0);
		datas.close();

		datas = mDb.openEditable("select * from posPrintRequestParams where ParamId = " + id);
		assertTrue(datas.next());
		datas.updateString("Value", "2");
		datas.updateRow("posPrintRequestParams", "ParamId = " + id);
		datas.close();
		// Parameters go as strings, and the read below checks both this Name and the Value set
		// through the recordset.
		mDb.exec("update posPrintRequestParams set Name = ? where ParamId = ?", new String[] {"Copies2", String.valueOf(id)});

		datas = mDb.openQuest("select Name, Value from posPrintRequestParams where ParamId = " + id);
		assertTrue(datas.next());
		assertEquals("Copies2", datas.getString("Name"));
		assertEquals("2", datas.getString("Value"));
		datas.close();
	}

	@Test
	public void procedureOutputParameterGivesNewIds() {
		int first = MercuryPOSApp.getRowId(59);
		assertTrue(first > 0);
		// Each call with the same argument must give a larger id, such as 5 and then 6.
		assertTrue(MercuryPOSApp.getRowId(59) > first);
	}

	@Test
	public void binaryColumnReadsAsStreamAndBlob() throws Exception {
		SKRecordset datas = mDb.openQuest("select PictureId, ImageType, Picture from posPicture where PictureId = 1");
		assertTrue(datas.next());
		InputStream in = datas.getBinaryStream("Picture");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read returns -1 at the end of the stream, which stops the loop.
		for (int n; (n = in.read(buf)) > 0; )
			png.write(buf, 0, n);
		in.close();
		datas.close();
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png.toByteArray(), 4));

		datas = mDb.openQuest("select Picture from posPicture where PictureId = 1");
		assertTrue(datas.next());
		// Index 1 is the only selected column, so indexes start at 1, and the blob must equal the
		// streamed bytes.
		assertArrayEquals(png.toByteArray(), datas.getBlob(1));
		datas.close();
	}

	@Test
	public void wrongSqlThrowsTheServersMessage() {
		try {
			mDb.openQuest("select NoSuchColumn from posSysParams");
			// fail throws an AssertionError, which is an Error rather than an Exception, so the
			// catch below does not take it.
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NoSuchColumn"));
		}
	}

	@Test
	public void testDBConnectsFromItsWorkerThread() {
		// The connection is closed first, so isOpen below can only pass if testDB opened it again.
		mDb.close();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(new DialogTestDB(activity).testDB("127.0.0.1"));
		assertTrue(mDb.isOpen());
	}
}
