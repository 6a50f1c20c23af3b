/*
 * Parses the sign-up reply exactly as LoginResponse does.
 */
package com.prinevia.sdk;

/** {"code":0,"msg":"","data":{"cyUserId":"…"}} */
public class SignUpResult extends LoginResponse {

	public SignUpResult(String json) {
		super(json);
	}
}
