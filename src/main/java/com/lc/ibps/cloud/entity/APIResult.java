/*
 * Mutable result bean for remote calls holding a numeric status, a cause string and a message;
 * every field stays null until a setter or APIResultFactory.build fills it.
 */
package com.lc.ibps.cloud.entity;

/**
 * 接口调用结果。
 */
public class APIResult {

	/**
	 * 状态码
	 */
	private Integer status;

	/**
	 * 原因编码
	 */
	private String cause;

	private String message;

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
