/*
 * Adds nothing to the base response; its code carries the result.
 */
package com.prinevia.sdk;

/** {"code":0,"msg":""} */
public class VerifyCardResponse extends ApiResponse {

	public VerifyCardResponse(String json) {
		super(json);
	}
}
