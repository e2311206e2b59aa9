/*
 * Carries one service answer, with the result code, license style, expiry and key string read by
 * name from a SoapObject.
 */
package com.caldavik.pos.lib;

import org.ksoap2.serialization.SoapObject;

public class CLicenseSoapResult {
	//CheckResult
	public int Result;
	public int Style;
	public String ExpDate;
	public String KeyStr;
	
	public static CLicenseSoapResult CraeteFrom(SoapObject soapObject){
		CLicenseSoapResult soapResult;
		
		if(soapObject == null)
			soapResult=null;
		else{
			soapResult=new CLicenseSoapResult();
			// parseInt throws on non‑numeric text, and CLicenseMgmt catches that as a network
			// failure.
			soapResult.Result=Integer.parseInt(soapObject.getPrimitivePropertySafely("Result").toString());
			soapResult.Style=Integer.parseInt(soapObject.getPrimitivePropertySafely("Style").toString());
			soapResult.ExpDate=soapObject.getPrimitivePropertySafely("ExpDate").toString();
			soapResult.KeyStr=soapObject.getPrimitivePropertySafely("KeyStr").toString();
		}
		return(soapResult);
	}
}
