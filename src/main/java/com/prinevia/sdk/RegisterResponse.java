/*
 * Parses a registration reply exactly as LoginResponse does.
 */
package com.prinevia.sdk;

/** {"code":0,"msg":"","data":{"cyUserId":"…"}} */
public class RegisterResponse extends LoginResponse {

	public RegisterResponse(String json) {
		super(json);
	}
}
