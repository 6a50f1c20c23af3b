/*
 * Passes the reply text unchanged to ApiResponse and adds no fields of its own.
 */
package com.prinevia.sdk;

/** {"code":0,"msg":""} */
public class FindPasswordResponse extends ApiResponse {

	public FindPasswordResponse(String json) {
		super(json);
	}
}
