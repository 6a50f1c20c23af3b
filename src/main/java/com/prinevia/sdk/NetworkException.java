package com.prinevia.sdk;

public class NetworkException extends Exception {

	public enum ErrorCode {
		SERVER_ERROR, NETWORK_ERROR
	}

	private final ErrorCode errorCode;

	public NetworkException() {
		this(ErrorCode.SERVER_ERROR);
	}

	public NetworkException(ErrorCode errorCode) {
		super(errorCode.name());
		this.errorCode = errorCode;
	}

	public NetworkException(ErrorCode errorCode, Throwable cause) {
		super(errorCode.name(), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
