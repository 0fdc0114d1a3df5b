/*
 * Copies chosen headers from the servlet request bound to the current thread onto each Feign
 * request. Only the access-token and trace-id headers pass, the inner-call marker is always added,
 * and an anonymous marker is added for URLs ending in the API-invoke log path.
 */
package com.lc.ibps.cloud.feign.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 全局feign拦截器设置
 */
public class GlobalFeignInterceptor implements RequestInterceptor {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GlobalFeignInterceptor.class);
	
	public GlobalFeignInterceptor() {
		LOGGER.debug("GlobalFeignInterceptor initial.");
	}

	@Override
	public void apply(RequestTemplate template) {
		LOGGER.debug("<=========================== start set global default header ===========================>");
		LOGGER.debug("== feign thread id: {}.", Thread.currentThread().getId());

		// 设置header
		ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		// RequestContextHolder is thread-bound, so this is null when Feign runs outside a request
		// thread; then nothing is forwarded, but the fixed markers below are still set.
		if (null == requestAttributes) {
			LOGGER.warn("== ServletRequestAttributes is null.");
		} else {
			HttpServletRequest request = requestAttributes.getRequest();
			Enumeration<String> headers = request.getHeaderNames();

			if (headers != null) {
				while (headers.hasMoreElements()) {
					String name = headers.nextElement();
					// getHeader returns only the first value of a repeated header, so only that
					// one is forwarded.
					String values = request.getHeader(name);
					LOGGER.trace("== parent request header name:{} values:{}.", name, values);

					// 只传递鉴权accessToken和调用链中的traceid
					if ("X-Authorization-access_token".equalsIgnoreCase(name) || "X-Authorization-traceid".equalsIgnoreCase(name)) {
						// The match ignores case, but the header is sent under the name as it
						// arrived.
						template.header(name, values);
						LOGGER.debug("== set global default header name:{} values:{}.", name, values);
					}
				}
			}
		}

		// 标记为后端模块之间的内部调用
		template.header("X-Authorization-inner", "Y");
		LOGGER.debug("== set global default header name:{} values:{}.", "X-Authorization-inner", "Y");

		// 调用日志接口时设置header X-Authorization-anonymous
		String url = template.url();
		// A plain suffix test on the template URL, so "/x/log/apiInvoke" matches while
		// "/x/log/apiInvoke/" does not.
		if (url.endsWith("log/apiInvoke")) {
			template.header("X-Authorization-anonymous", "Y");
			LOGGER.debug("== set global default header name:{} values:{}.", "X-Authorization-anonymous", "Y");
		}
		LOGGER.debug("<=========================== end set global default header ===========================>");
	}
}
