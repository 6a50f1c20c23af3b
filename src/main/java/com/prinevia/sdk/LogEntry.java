/*
 * One logged operation: an integer code plus a string-to-string parameter map. Overloads turn enum
 * keys, ints and ErrorInfo codes into string entries. Adding a key again replaces its earlier
 * value.
 */
package com.prinevia.sdk;

import java.util.HashMap;

public class LogEntry {

	private int code;
	private HashMap<String, String> params;

	public LogEntry(int code) {
		this.code = code;
		this.params = new HashMap<String, String>();
	}

	public int getCode() {
		return code;
	}

	/**
	 * Returns the live map, so a caller's changes alter this entry.
	 */
	public HashMap<String, String> getParams() {
		return params;
	}

	public void addParam(LogParam key, String value) {
		addParam(key.getCode(), value);
	}

	public void addParam(LogKey key, String value) {
		addParam(key.getCode(), value);
	}

	public void addParam(LogParam key, ErrorInfo ierr) {
		addParam(key.getCode(), ierr.getCode());
	} 

	private void addParam(String key, String value) {
		params.put(key, value);
	}

	public void addParam(String key, int value) {
		params.put(key, String.valueOf(value));
	}

	public void addParam(String key, ErrorInfo ierr) {
		params.put(key, String.valueOf(ierr.getCode()));
	}
}
