/*
 * Spring configuration that applies only when Feign is on the classpath. It declares the
 * post-processor that drives the per-client processors, the fallback processor, the Hystrix
 * annotation processor with its property source, and a global Feign interceptor. Spring injects
 * the Environment first, and afterPropertiesSet then writes two Feign and Hystrix defaults as JVM
 * system properties when configuration does not already set them.
 */
package com.lc.ibps.cloud.feign.config;

import com.lc.ibps.cloud.feign.FeignClientBeanFactoryPostProcessor;
import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.fallback.FeignClientFallbackProcessor;
import com.lc.ibps.cloud.feign.hystrix.FeignHystrixAnnotationProptiesProcessor;
import com.lc.ibps.cloud.feign.hystrix.HystrixCodingPropertySource;
import com.lc.ibps.cloud.feign.interceptor.GlobalFeignInterceptor;

import feign.Feign;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@ConditionalOnClass(value= { Feign.class })
public class FeignHystrixConfig implements InitializingBean,EnvironmentAware {

    // Set by setEnvironment, which Spring calls before afterPropertiesSet, so the two default
    // helpers can read it.
    private Environment environment;

    @Override
    public void afterPropertiesSet() throws Exception {
        enableFeignHystrixIfNessary();
        setDefaultHystrixFallbackSemaphoreMaxConcurrentRequestsIfNessary();
    }

    // Spring fills the list with every FeignClientBeanProcessor bean in the context, such as the
    // fallback processor declared below.
    @Bean
    public FeignClientBeanFactoryPostProcessor feignClientBeanFactoryPostProcessor(List<FeignClientBeanProcessor> feignClientBeanProcessors) {
        return new FeignClientBeanFactoryPostProcessor(feignClientBeanProcessors);
    }

    @Bean
    public FeignClientFallbackProcessor feignClientFallbackProcessor() {
        return new FeignClientFallbackProcessor();
    }

    @Bean
    public FeignHystrixAnnotationProptiesProcessor feignHystrixAnnotationProptiesProcessor(HystrixCodingPropertySource hystrixCodingPropertySource) {
        return new FeignHystrixAnnotationProptiesProcessor(hystrixCodingPropertySource);
    }

    @Bean
    public HystrixCodingPropertySource hystrixCodingPropertySource() {
        return new HystrixCodingPropertySource();
    }

    @Bean
    public GlobalFeignInterceptor globalFeignInterceptor() {
        return new GlobalFeignInterceptor();
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    private void enableFeignHystrixIfNessary() {
        String key = "feign.hystrix.enabled";
        // The property is set only when no property source defines it, so an explicit false in
        // configuration is kept.
        if (!environment.containsProperty(key)) {
            System.setProperty(key, "true");
        }
    }

    private void setDefaultHystrixFallbackSemaphoreMaxConcurrentRequestsIfNessary() {
        String key = "hystrix.command.default.fallback.isolation.semaphore.maxConcurrentRequests";
        // When unset, this allows 1000 concurrent fallback calls per command under semaphore
        // isolation.
        if (!environment.containsProperty(key)) {
            System.setProperty(key, "1000");
        }
    }

}
