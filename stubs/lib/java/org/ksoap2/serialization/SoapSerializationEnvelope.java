/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android (not served
 * by any registry): writes a SoapObject body (dotNet: children in the body element's default
 * namespace, as ASP.NET services expect) and reads the reply body back into SoapObjects.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	@Override
	protected void writeBody(StringBuilder sb) {
		if (!(bodyOut instanceof SoapObject)) {
			super.writeBody(sb);
			return;
		}
		SoapObject so = (SoapObject) bodyOut;
		String tag = dotNet ? so.name : "n0:" + so.name;
		sb.append('<').append(tag);
		if (so.namespace != null)
			sb.append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(so.namespace)).append('"');
		sb.append('>');
		writeProperties(sb, so);
		sb.append("</").append(tag).append('>');
	}

	private void writeProperties(StringBuilder sb, SoapObject so) {
		for (int i = 0; i < so.names.size(); i++) {
			String n = so.names.get(i);
			Object v = so.values.get(i);
			sb.append('<').append(n);
			if (v == null) {
				sb.append(" i:nil=\"true\" />");
				continue;
			}
			if (v instanceof SoapObject) {
				sb.append('>');
				writeProperties(sb, (SoapObject) v);
			} else {
				sb.append(" i:type=\"d:").append(xsdType(v)).append("\">").append(escape(v.toString()));
			}
			sb.append("</").append(n).append('>');
		}
	}

	private static String xsdType(Object v) {
		if (v instanceof Integer) return "int";
		if (v instanceof Long) return "long";
		if (v instanceof Boolean) return "boolean";
		// Doubles and floats are written here with no marshal registered, whereas ksoap2 needs
		// MarshalFloat for them and otherwise cannot serialize them.
		if (v instanceof Double) return "double";
		if (v instanceof Float) return "float";
		return "string";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	protected void parseBody(Element body) {
		Element e = firstChild(body, null);
		bodyIn = e == null ? null : read(e);
	}

	/** An element with element children becomes a SoapObject, any other its text (null if nil). */
	private static Object read(Element e) {
		if (firstChild(e, null) == null) {
			if ("true".equals(e.getAttributeNS(XSI, "nil")))
				return null;
			// A leaf element is read as its plain text String here, whereas ksoap2 gives a
			// SoapPrimitive for it.
			return e.getTextContent();
		}
		SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				so.addProperty(n.getLocalName(), read((Element) n));
		}
		return so;
	}
}
