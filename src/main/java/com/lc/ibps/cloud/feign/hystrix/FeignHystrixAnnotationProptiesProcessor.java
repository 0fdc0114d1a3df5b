/*
 * Copies the Hystrix settings declared by @HystrixCommand on Feign client methods into the shared
 * HystrixCodingPropertySource map, where Hystrix reads them as ordinary configuration. It runs
 * once per Feign client factory bean: it reads the client interface and client name from that
 * bean's type and name fields, then walks the interface's public methods. Command properties are
 * keyed per method, thread-pool properties per client.
 */
package com.lc.ibps.cloud.feign.hystrix;

import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixCommand;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixProperty;

import feign.Feign;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * 把Feign客户端方法上@HystrixCommand的属性设为Hystrix配置。
 */
public class FeignHystrixAnnotationProptiesProcessor implements FeignClientBeanProcessor {

	private HystrixCodingPropertySource hystrixCodingPropertySource;

	public FeignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
		this.hystrixCodingPropertySource = hystrixCodingPropertySource;
	}

	@Override
	public void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory) {
		if (feignClientFactoryBean == null) {
			return;
		}
		Class<?> clientType = (Class<?>) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");
		String clientName = (String) FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "name");
		Map<String, Object> properties = hystrixCodingPropertySource.getSource();
		// getMethods includes inherited public methods and has no fixed order; thread-pool keys
		// are shared by all methods of one client, so when two methods set the same thread-pool
		// property the one visited later wins.
		for (Method method : clientType.getMethods()) {
			HystrixCommand command = method.getAnnotation(HystrixCommand.class);
			if (command == null) {
				continue;
			}
			// feign-hystrix的命令键是Feign.configKey，线程池键是客户端名称
			String commandPrefix = "hystrix.command." + Feign.configKey(clientType, method) + ".";
			// For DemoClient.slowWithTimeout this writes
			// hystrix.command.DemoClient#slowWithTimeout().execution.isolation.thread.timeoutInMilliseconds
			// with the value 200.
			for (HystrixProperty property : command.commandProperties()) {
				properties.put(commandPrefix + property.name(), property.value());
			}
			for (HystrixProperty property : command.threadPoolProperties()) {
				// coreSize 3 on OwnFactoryClient, whose client name is own, becomes
				// hystrix.threadpool.own.coreSize = 3.
				properties.put("hystrix.threadpool." + clientName + "." + property.name(), property.value());
			}
		}
	}

}
