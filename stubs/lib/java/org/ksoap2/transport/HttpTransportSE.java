/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE of ksoap2-android (not served by any
 * registry): POSTs the SOAP 1.1 envelope to the URL with HttpURLConnection and parses the reply
 * into the envelope's bodyIn.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		envelope.write(request);
		byte[] data = request.toByteArray();

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
			con.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
			con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			con.setRequestProperty("Connection", "close");
			con.setFixedLengthStreamingMode(data.length);
			OutputStream os = con.getOutputStream();
			os.write(data);
			os.close();

			int status = con.getResponseCode();
			// 500 carries a SOAP fault, which parse reports; other errors have no envelope.
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			InputStream is = status == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
			if (is == null)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			try {
				// A SOAP fault in the reply leaves this call as an IOException here, whereas
				// ksoap2 keeps a SoapFault in bodyIn for the caller.
				envelope.parse(is);
			} finally {
				is.close();
			}
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP request failed, HTTP status: " + status);
		} finally {
			con.disconnect();
		}
	}
}
