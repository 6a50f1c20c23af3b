/*
 * Adds getMsg, which returns the base class's getMessage unchanged.
 */
package com.prinevia.sdk;

/** {"code":0,"msg":""} */
public class UnbindCardResponse extends ApiResponse {

	public UnbindCardResponse(String json) {
		super(json);
	}

	public String getMsg() {
		return getMessage();
	}
}
