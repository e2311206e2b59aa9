/*
 * Abstract base for order records. It keeps creation and last-change audit data, a changed flag
 * that spreads up a chain of parents, and a database id. Each setter calls setChanged(true), which
 * records the time and the current app user and marks every ancestor as changed. saveVoidInfo
 * inserts or updates a row in posOrderVoidLog keyed by Style and RefId, and does nothing in demo
 * mode. Any failure there is logged, not thrown.
 */
package com.caldavik.pos.lib;

import java.sql.ResultSet;
import java.util.Date;

public abstract class CBaseOrder extends CBaseData
{

	protected CBaseOrder mParent = null;
	protected boolean mIsNew = false;
	protected int mDBTableId = 0;
	
	protected Date mCreateTime = new Date();
 	/**
 	 * The creator defaults to the app user who is current when the object is built.
 	 */
 	protected int mCreaterId = MercuryPOSApp.appUserId;
	protected String mCreaterName = MercuryPOSApp.appUserName;
	protected Date mLastChangeTime;
	protected int mLastChangerId;
	protected String mLastChangerName;
	protected String mChangeReason = "";
	protected String mNotes = "";
	
	protected boolean mChanged = false;
	protected boolean mLoading = false;
	
	public CBaseOrder(CBaseOrder parent)
	{
		super();
		
		mParent = parent;
		mIsNew = true;
		// This runs during super construction, before any subclass field initializers, so the
		// override should only set fields of this class such as mDBTableId.
		setDBTableId();
		// Even a brand-new order starts out changed, which also marks its parent.
		setChanged(true);
	}
	
	abstract protected void setDBTableId();
	
	protected void setChanged(boolean value)
	{
		mChanged = value;
		// setChanged(false) only clears the flag. The audit fields and the parent keep their
		// state.
		if( mChanged )
		{
			mLastChangeTime = new Date();
			mLastChangerId = MercuryPOSApp.appUserId;
			mLastChangerName = MercuryPOSApp.appUserName;
			
			if( mParent != null )
			{
				// Recurses to the root, so each ancestor gets a fresh time and user too.
				mParent.setChanged(true);
			}
		}
	}
	
	@SuppressWarnings("resource")
	protected void saveVoidInfo(SKDBCtrl dbCtrl, int Style, int RefId, int Operator, int Authorizer, String Reason)
	{
		if( !MercuryPOSApp.IS_DEMO )
		{
			String sqlStr = String.format("select * from posOrderVoidLog where Style = %d and RefId = %d", Style, RefId);
			try
			{
				SKRecordset datas = dbCtrl.openEditable(sqlStr);
				
				int logId = 0;
				try
				{
					// If a row exists, its LogId is remembered and the update targets it. If not,
					// a new row is started with its key columns set.
					boolean exists = datas.next();
					if( !exists )
					{
						datas.moveToInsertRow();
						datas.updateInt("Style", Style);
						datas.updateInt("RefId", RefId);
					}
					else
					{
						logId = datas.getInt("LogId");
					}
					
					datas.updateInt("Authorizer", Authorizer);
					datas.updateInt("Operator", Operator);
					datas.updateString("Reason", Reason);
					
					if( exists )
					{
						datas.updateRow("posOrderVoidLog", String.format("LogId = %d", logId));
					}
					else
					{
						datas.insertRow("posOrderVoidLog");
					}
					
					datas.close();
				}
				catch(Exception e)
				{
					String errMsg = String.format("Save SKRecordset Error, %s, %s", sqlStr, e.getMessage());
					CLogMgmt.writeError( 2, getClass().getSimpleName(), new Exception(errMsg));
					// A failure while editing closes the recordset. A failure opening it goes to
					// the outer catch.
					datas.close();
				}
			}
			catch(Exception e)
			{
				String errMsg = String.format("Open {%s} Error, %s", sqlStr, e.getMessage());
				CLogMgmt.writeError( 2, getClass().getSimpleName(), new Exception(errMsg));
			}
		}
	}
	
	public static CBaseOrder loadFromDB(SKDBCtrl dbCtrl, ResultSet datas, CBaseOrder parent)
	{
		return null;
	}

	public boolean saveToDB(SKDBCtrl dbCtrl)
	{
		return false;
	}
	
	public void assignId()
	{
		// A table id of 0 gives id 0, otherwise a row id for that table comes from
		// MercuryPOSApp.getRowId.
		if( mDBTableId == 0 )
			mId = 0;
		else
			mId = MercuryPOSApp.getRowId(mDBTableId);
	}
	
	public boolean isChanged()
	{
		return mChanged;
	}
	
	public boolean isNew()
	{
		return mIsNew;
	}
	
	public void setId(int value)
	{
		// Only a real change marks the order changed. The other setters mark it changed even when
		// the value is the same.
		if( mId != value )
		{
			mId = value;
			setChanged(true);
		}
	}
	
	public void setName(String value)
	{
		mName = value;
		setChanged(true);
	}
	
	public String getChangeReason()
	{
		return mChangeReason;
	}
	
	public void setChangeReason(String value)
	{
		mChangeReason = value;
		setChanged(true);
	}
	
	public String getNotes()
	{
		return mNotes;
	}
	
	public void setNotes(String value)
	{
		mNotes = value;
		setChanged(true);
	}
	
	public Date getCreateTime()
	{
		return mCreateTime;
	}
	
	public void setCreateTime(Date value)
	{
		mCreateTime = value;
		setChanged(true);
	}
	
	public int getCreaterId()
	{
		return mCreaterId;
	}
	
	public void setCreaterId(int value)
	{
		mCreaterId = value;
		setChanged(true);
	}

	public String getCreaterName()
	{
		return mCreaterName;
	}

	public int getLastChangerId()
	{
		return mLastChangerId;
	}

	public String getLastChangerName()
	{
		return mLastChangerName;
	}

	public Date getLastChangeTime()
	{
		return mLastChangeTime;
	}
	
	public CBaseOrder getParent()
	{
		return mParent;
	}
	
}
