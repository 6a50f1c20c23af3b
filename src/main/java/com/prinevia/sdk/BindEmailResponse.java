package com.prinevia.sdk;

/** {"code":0,"msg":""} */
public class BindEmailResponse extends ApiResponse {

	public BindEmailResponse(String json) {
		super(json);
	}
}
