/*
 * Keeps the ApiResponse parsing of code and msg unchanged.
 */
package com.prinevia.sdk;

/** {"code":0,"msg":""} */
public class RetrievePwdResponse extends ApiResponse {

	public RetrievePwdResponse(String json) {
		super(json);
	}
}
