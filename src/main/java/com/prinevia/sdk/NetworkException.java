/*
 * Carries its error code only as message text, so getMessage returns "SERVER_ERROR" or
 * "NETWORK_ERROR". The no-argument form means SERVER_ERROR.
 */
package com.prinevia.sdk;

public class NetworkException extends Exception {

	public enum ErrorCode {
		SERVER_ERROR, NETWORK_ERROR
	}

	public NetworkException() {
		this(ErrorCode.SERVER_ERROR);
	}

	public NetworkException(ErrorCode errorCode) {
		super(errorCode.name());
	}

	public NetworkException(ErrorCode errorCode, Throwable cause) {
		super(errorCode.name(), cause);
	}
}
