package com.hcl.design.room.exporter.ui.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces ${name} variables in a text with their mapped values.
 */
public class VarReplacer {
	/**
	 * Insertion order fixes the order of replacement. A value holding ${b} is expanded too when b
	 * was mapped after it. Mapping a name again changes its value but keeps its place.
	 */
	final Map<String, String> values = new LinkedHashMap<>();

	public VarReplacer map(String name, String value) {
		values.put(name, value);
		return this;
	}

	/**
	 * A null text stays null; variables without a mapped value stay as they are.
	 */
	public String replace(String text) {
		if (text == null) {
			return null;
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			text = text.replace("${" + entry.getKey() + "}", entry.getValue());
		}
		return text;
	}
}
