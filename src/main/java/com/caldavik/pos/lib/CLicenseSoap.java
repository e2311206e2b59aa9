/*
 * Calls the license web service over SOAP 1.1 with ksoap2. Both operations send the same six
 * properties: end user id, client code, MAC, station style, a Dongle flag of false and the key.
 * Each reads the first property of the response body into a CLicenseSoapResult, or returns null
 * when the body has none. Transport and parse failures propagate as exceptions, which CLicenseMgmt
 * reports as ERROR_NETWORK_FAIL.
 */
package com.caldavik.pos.lib;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CLicenseSoap {
	/**
	 * Timeout in milliseconds passed to HttpTransportSE, so 30 seconds.
	 */
	private static final int TIMEOUT = 30000;
	private static final String NAMESPACE = "http://license.pos-vendor.example/poslicense";
	
	public static String POSLicenseServer = "licsvc.pos-vendor.example";

	/**
	 * URL is built once when the class loads, so assigning POSLicenseServer later leaves URL
	 * unchanged.
	 */
	public static String URL = "https://" + POSLicenseServer + "/POSLicense/POSLicense.asmx";
	/**
	 * Copied into envelope.dotNet, which makes ksoap2 write the request in the form .NET services
	 * expect.
	 */
	public static boolean IsDotNet=true;
	
	public static CLicenseSoapResult RegisterStation(String EnduserId, String UniqueCode, String MACAddr, int Style, String KeyStr) throws Exception {
	    SoapObject rpc = new SoapObject(NAMESPACE, "RegisterStation");
	    
	    rpc.addProperty("EnduserId", EnduserId);
	    rpc.addProperty("UniqueCode", UniqueCode);
	    rpc.addProperty("MACAddr", MACAddr);
	    rpc.addProperty("Style", Style);
	    rpc.addProperty("Dongle", false);
	    rpc.addProperty("KeyStr", KeyStr);

	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    envelope.bodyOut = rpc;
	    envelope.dotNet = IsDotNet;
	    
	    envelope.setOutputSoapObject(rpc);
	    
	    HttpTransportSE transport = new HttpTransportSE(URL, TIMEOUT);

	    transport.call(NAMESPACE + "/" + "RegisterStation", envelope);
	    
	    SoapObject CheckResult = (SoapObject) envelope.bodyIn;
	    
	    return (CheckResult.getPropertyCount() == 0 ? null : CLicenseSoapResult.CraeteFrom((SoapObject) CheckResult.getProperty(0)));
	}
	
	public static CLicenseSoapResult CheckStation(String EnduserId, String UniqueCode, String MACAddr, int Style, String KeyStr) throws Exception {
	    SoapObject rpc = new SoapObject(NAMESPACE, "CheckStation");
	    
	    rpc.addProperty("EnduserId", EnduserId);
	    rpc.addProperty("UniqueCode", UniqueCode);
	    rpc.addProperty("MACAddr", MACAddr);
	    rpc.addProperty("Style", Style);
	    rpc.addProperty("Dongle", false);
	    rpc.addProperty("KeyStr", KeyStr);

	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    envelope.bodyOut = rpc;
	    envelope.dotNet = IsDotNet;
	    
	    envelope.setOutputSoapObject(rpc);
	    
	    HttpTransportSE transport = new HttpTransportSE(URL, TIMEOUT);

	    transport.call(NAMESPACE + "/" + "CheckStation", envelope);
	    
	    SoapObject CheckResult = (SoapObject) envelope.bodyIn;
	    
	    return (CheckResult.getPropertyCount() == 0 ? null : CLicenseSoapResult.CraeteFrom((SoapObject) CheckResult.getProperty(0)));
	}

}
