/*
 * Contract for a request bean: base URL, HTTP parameters and a complete URL form.
 */
package com.prinevia.bean;

import java.util.List;

import org.apache.http.NameValuePair;

public interface IBean {
	String getBaseUrl();
	List<NameValuePair> getHttpParams();
	String toUrl();
}
