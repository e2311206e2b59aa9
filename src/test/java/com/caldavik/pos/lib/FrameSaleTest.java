package com.caldavik.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;

import com.caldavik.pos.client.DialogAnswers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** The order editor's jobs, from the New Order of a list to the order saved in posdb. */
@RunWith(RobolectricTestRunner.class)
public class FrameSaleTest {
	private FrameBase list;
	private FrameSale sale;
	private COrderData order;

	@Before
	public void setUp() throws Exception {
		PosSession.connect();
		list = Robolectric.buildActivity(FrameBase.class).setup().get();
		PosSession.login(list, PosSession.ADMIN);
	}

	/** A new order of this location, opened as a list's New Order opens it. */
	private void open(int location) {
		order = new COrderData();
		order.assignId();
		order.setLocation(location);
		assertTrue(list.editOrder(order));
		Intent intent = shadowOf(list).getNextStartedActivity();
		sale = Robolectric.buildActivity(FrameSale.class, intent).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the function button with this caption. */
	private void func(String caption) {
		GridView grid = sale.findViewById(R.id.grdSaleFunc);
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (caption.equals(((CPageButton) adapter.getItem(i)).getName())) {
				adapter.getView(i, null, grid).findViewById(R.id.btnButtonOfCell).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + caption);
	}

	/** Taps the category, then the menu cell. */
	private void menu(String category, String name) {
		tap(sale.findViewById(R.id.grdSaleCate), category);
		tap(sale.findViewById(R.id.grdMenuCtrl), name);
	}

	private static void tap(GridView grid, String name) {
		Adapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			CBaseData data = item instanceof CCoordData ? ((CCoordData) item).Data : (CBaseData) item;
			if (data != null && name.equals(data.getName())) {
				adapter.getView(i, null, grid).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no cell " + name);
	}

	private void done() {
		func("Done");
		assertTrue(sale.isFinishing());
	}

	private static String rows(String sql, Object... args) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection db = PosSession.db(); PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					if (sb.length() > 0)
						sb.append("; ");
					for (int c = 1; c <= n; c++)
						sb.append(c > 1 ? " " : "").append(rs.getString(c));
				}
			}
		}
		return sb.toString();
	}

	private String items() throws Exception {
		return rows("select MenuId, Number, Price, Status from posOrderItems where OrderId = ? order by ItemId", order.getId());
	}

	@Test
	public void addPlainItemAndFinish() throws Exception {
		open(3);
		menu("Food", "Burger");
		menu("Food", "Fries");
		done();
		assertEquals("101 1.0 8.9500 0; 103 1.0 3.5000 0", items());
		assertEquals("3", rows("select OrderType from posOrder where OrderId = ?", order.getId()));
	}
}
