/*
 * Holds Hystrix properties set from code in a concurrent map, exposed as a Spring property source
 * named hystrixCodingPropertySource; its entries become visible in the environment only after
 * setEnvironment attaches it.
 */
package com.lc.ibps.cloud.feign.hystrix;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

/**
 * 代码中设置的Hystrix属性。Hystrix通过Archaius读取Spring环境，所以放入这里的属性即为生效的Hystrix配置。
 */
public class HystrixCodingPropertySource extends MapPropertySource implements EnvironmentAware {

	public HystrixCodingPropertySource() {
		super("hystrixCodingPropertySource", new ConcurrentHashMap<String, Object>());
	}

	/**
	 * The environment must be a ConfigurableEnvironment, otherwise the cast below throws.
	 */
	@Override
	public void setEnvironment(Environment environment) {
		// 放在最后，配置文件和系统属性优先
		((ConfigurableEnvironment) environment).getPropertySources().addLast(this);
	}

}
