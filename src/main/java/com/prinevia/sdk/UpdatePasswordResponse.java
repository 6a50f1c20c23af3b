/*
 * Only passes the reply text to the base class and adds no fields.
 */
package com.prinevia.sdk;

/** {"code":0,"msg":""} */
public class UpdatePasswordResponse extends ApiResponse {

	public UpdatePasswordResponse(String json) {
		super(json);
	}
}
