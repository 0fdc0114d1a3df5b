/*
 * Turns a Hystrix failure into a JDK dynamic proxy of the Feign client interface, whose calls are
 * handled by a FallbackInvocationHandler holding that failure's cause.
 */
package com.lc.ibps.cloud.feign.fallback;

import feign.hystrix.FallbackFactory;

import java.lang.reflect.Proxy;

import org.springframework.util.ClassUtils;

/**
 * 为Feign客户端接口生成fallback代理，每个方法都由FallbackInvocationHandler按失败原因返回APIResult。
 * 子类只需给出客户端接口的类名。
 */
public abstract class ProxyFallbackFactory implements FallbackFactory<Object> {

	public abstract String getClientClassName();

	@Override
	public Object create(Throwable cause) {
		ClassLoader classLoader = getClass().getClassLoader();
		// The interface is resolved by name with the subclass's own class loader, which also
		// defines the proxy; each create call builds a fresh proxy for its cause.
		Class<?> clientType = ClassUtils.resolveClassName(getClientClassName(), classLoader);
		return Proxy.newProxyInstance(classLoader, new Class<?>[] { clientType }, new FallbackInvocationHandler(clientType, cause));
	}

}
