package com.lc.ibps.cloud.feign;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * 处理Feign客户端的工厂bean，在任何bean实例化之前由FeignClientBeanFactoryPostProcessor调用。
 */
public interface FeignClientBeanProcessor {

	/**
	 * feignClientFactoryBean可能为null，实现需自行判断。
	 */
	void processFeignClientBean(Object feignClientFactoryBean, ConfigurableListableBeanFactory beanFactory);

}
