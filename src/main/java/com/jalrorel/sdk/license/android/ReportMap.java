package com.jalrorel.sdk.license.android;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** A report for the analytics: its name and its values, in the order they were put. */
final class ReportMap extends LinkedHashMap<String, String> {
	final String name;

	ReportMap(final String name) {
		this.name = name;
	}

	/**
	 * Layout: the name, the count, then key and value pairs. read expects exactly this order.
	 */
	void write(final DataWriter out) throws IOException {
		out.writeUTF(name);
		out.writeInt(size());
		for (final Map.Entry<String, String> e : entrySet()) {
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue());
		}
	}

	static ReportMap read(final DataReader in) throws IOException {
		final ReportMap map = new ReportMap(in.readUTF());
		// A count of zero or below yields an empty map.
		for (int n = in.readInt(); n > 0; n--)
			map.put(in.readUTF(), in.readUTF());
		return map;
	}
}
