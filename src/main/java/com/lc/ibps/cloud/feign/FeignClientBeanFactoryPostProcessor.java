/*
 * Runs each registered FeignClientBeanProcessor against every bean declared with @FeignClient,
 * during bean factory post-processing. It finds the bean names by annotation and passes each
 * processor the singleton already held by the factory, together with the factory itself, so
 * processors can change that bean or register new ones. With no processors it does nothing.
 */
package com.lc.ibps.cloud.feign;

import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.util.CollectionUtils;

public class FeignClientBeanFactoryPostProcessor implements BeanFactoryPostProcessor {
	
	private List<FeignClientBeanProcessor> feignClientBeanProcessors;
	
	public FeignClientBeanFactoryPostProcessor(List<FeignClientBeanProcessor> feignClientBeanProcessors){
		this.feignClientBeanProcessors = feignClientBeanProcessors;
	}

	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// A null or empty list means there is no work, so the factory is not scanned at all.
		if(CollectionUtils.isEmpty(feignClientBeanProcessors)){
			return;
		}
		String[] feignClientBeanNames = beanFactory.getBeanNamesForAnnotation(FeignClient.class);
		
		for (String beanName : feignClientBeanNames) {
			// getSingleton only returns an instance that is already registered and never creates
			// one, so this can be null; processors must handle that.
			Object feignClientFactoryBean = beanFactory.getSingleton(beanName);
			// Every processor sees every client bean, in list order.
			for (FeignClientBeanProcessor processor : feignClientBeanProcessors) {
				processor.processFeignClientBean(feignClientFactoryBean,beanFactory);
			}
		}
	}

}
