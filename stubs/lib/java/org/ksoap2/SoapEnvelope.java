/*
 * Stand-in for org.ksoap2.SoapEnvelope of ksoap2-android (not served by any registry).
 * Only what the client uses: VER11, bodyIn, bodyOut. write/parse frame a SOAP 1.1 envelope for
 * HttpTransportSE, with the JDK's XML parser in place of kxml.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The parsed body of the reply. */
	public Object bodyIn;
	/** The body to send. */
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** Writes the request envelope (UTF-8). */
	public void write(OutputStream out) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
		sb.append("<v:Header /><v:Body>");
		writeBody(sb);
		sb.append("</v:Body></v:Envelope>");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Reads a reply envelope into bodyIn; a SOAP fault is thrown as an IOException. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			doc = b.parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlPullParserException(e.getMessage());
		}
		Element env = doc.getDocumentElement();
		if (!"Envelope".equals(env.getLocalName()) || !ENV.equals(env.getNamespaceURI()))
			throw new XmlPullParserException("expected SOAP 1.1 Envelope, got " + env.getNodeName());
		Element body = firstChild(env, "Body");
		if (body == null)
			throw new XmlPullParserException("SOAP Body missing");
		Element content = firstChild(body, null);
		if (content != null && "Fault".equals(content.getLocalName()) && ENV.equals(content.getNamespaceURI())) {
			Element s = firstChild(content, "faultstring");
			throw new IOException("SOAP fault: " + (s == null ? "" : s.getTextContent()));
		}
		parseBody(body);
	}

	protected void writeBody(StringBuilder sb) {
		if (bodyOut != null)
			sb.append(bodyOut);
	}

	protected void parseBody(Element body) {
		bodyIn = firstChild(body, null);
	}

	/** First element child, or the first one with that local name. */
	protected static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}
}
