/*
 * A base record holding an id, a display name that can be replaced through a resource id, and a
 * free-form tag.
 */
package com.caldavik.pos.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class CBaseData
{

	protected int mId = 0;
	protected String mName = "";
	protected int mNameRId = 0;
	private Object mTag = null;
	
	public int getId()
	{
		return mId;
	}
	
	public String getName()
	{
		if( mNameRId == 0 )
			return mName;
		else
		{
			// If a resource id is set, the customized text is used. An empty result falls back to
			// mName.
			String s = MercuryPOSApp.appLanguageCtrl.getCustomizedText(mNameRId, mName);
			return (s.length() > 0 ? s : mName);
		}
	}
	
	public void setTag(Object obj)
	{
		mTag = obj;
	}
	
	public Object getTag()
	{
		return mTag;
	}
	
	public static boolean loadFromDB(SKDBCtrl dbCtrl, List<CBaseData> list)
	{
		// Always returns false and leaves list unchanged.
		return false;
	}
	
	@SuppressWarnings("resource")
	@Deprecated
	public CBaseData Clone() throws Exception
	{
		// Deep-copies by writing this object out with Java serialization and reading it back. The
		// runtime class must implement Serializable, or writeObject throws
		// NotSerializableException.
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		ObjectOutputStream objOut = new ObjectOutputStream(byteout);
		objOut.writeObject(this);
		ByteArrayInputStream bytein = new ByteArrayInputStream(byteout.toByteArray());
		ObjectInputStream objIn = new ObjectInputStream(bytein);
		return (CBaseData)objIn.readObject();
	}
}
