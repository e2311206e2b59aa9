/*
 * Stand-in for org.ksoap2.serialization.SoapObject of ksoap2-android (not served by any
 * registry): a named element with an ordered list of named properties. A property value is a
 * String (or a boxed primitive when sent), a nested SoapObject, or null.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	final String namespace;
	final String name;
	final List<String> names = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
		return this;
	}

	public int getPropertyCount() {
		return values.size();
	}

	public Object getProperty(int index) {
		return values.get(index);
	}

	/**
	 * The text of the named simple property; "" when it is absent, nil or not simple.
	 */
	public Object getPrimitivePropertySafely(String name) {
		int i = names.indexOf(name);
		if (i < 0)
			return "";
		Object v = values.get(i);
		return (v == null || v instanceof SoapObject) ? "" : v.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append("{");
		for (int i = 0; i < names.size(); i++)
			sb.append(names.get(i)).append("=").append(values.get(i)).append("; ");
		return sb.append("}").toString();
	}
}
