/*
 * Creates a result object of a caller-chosen APIResult type and fills its status, cause and
 * message in one call.
 */
package com.lc.ibps.cloud.factory;

import com.lc.ibps.cloud.entity.APIResult;

import org.springframework.beans.BeanUtils;

public abstract class APIResultFactory {

	/**
	 * 按给定类型（APIResult或其子类）创建结果并设置状态码、原因编码和消息。
	 */
	public static APIResult build(Class<?> type, Integer status, String reasonCode, String message) {
		// The type needs a no-arg constructor, and a type outside the APIResult hierarchy fails
		// this cast; passing EchoResult returns an EchoResult.
		APIResult result = (APIResult) BeanUtils.instantiateClass(type);
		result.setStatus(status);
		result.setCause(reasonCode);
		result.setMessage(message);
		return result;
	}

}
