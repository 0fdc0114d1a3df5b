/*
 * Fixed catalogue of service-call failure states, each pairing a numeric code with a Chinese
 * description; the codes run consecutively from 6000 to 6009 and are read through getCode and
 * getText.
 */
package com.lc.ibps.api.base.constants;

/**
 * 服务调用的状态码与说明。
 */
public enum StateEnum {

	HYSTRIX_FALLBACK(6000, "服务调用失败，已执行降级处理"),
	CLIENT_INVOKE_EXCEPTION(6001, "客户端调用异常"),
	CONNECT_ERROR(6002, "连接服务失败"),
	SOCKET_READ_TIMEOUT(6003, "读取服务响应超时"),
	UNAVAILABLE_SERVICE(6004, "服务不可用"),
	HYSTRIX_TIMEOUT(6005, "服务调用超时"),
	HYSTRIX_THREAD_POOL_FULL(6006, "服务调用线程池已满"),
	REQUEST_404(6007, "请求的资源不存在"),
	HYSTRIX_CIRCUITBREAKER_OPEN(6008, "服务熔断器已打开"),
	HYSTRIX_SEMAPHORE_NOT_ACQUIRED(6009, "服务调用信号量已满");

	private final int code;

	private final String text;

	private StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

}
