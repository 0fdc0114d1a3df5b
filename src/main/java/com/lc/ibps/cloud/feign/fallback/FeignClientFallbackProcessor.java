/*
 * Gives each Feign client without a declared fallback or fallback factory a fallback factory, by
 * reflectively editing the client's factory bean. It uses a nested class named FallbackFactory in
 * the client interface when one exists. Otherwise it generates that class at runtime with
 * Javassist, as a ProxyFallbackFactory subclass whose getClientClassName returns the client's
 * name. The chosen class is written into the bean's fallbackFactory field, and an instance is
 * registered as a singleton under the class's full name.
 */
package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.cloud.feign.FeignClientBeanProcessor;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cglib.core.ReflectUtils;
import org.springframework.util.ClassUtils;

public class FeignClientFallbackProcessor implements FeignClientBeanProcessor {

	@Override
	public void processFeignClientBean(Object feignClientFactoryBean,ConfigurableListableBeanFactory beanFactory) {
		// The factory bean may not be registered yet, in which case nothing is done.
		if(feignClientFactoryBean==null){
			return;
		}
		Class<?> fallbackType = (Class<?>)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallback");
		Class<?> fallbackFactoryType = (Class<?>)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "fallbackFactory");
		// void.class is the @FeignClient "not set" value; any explicitly declared fallback or
		// factory is left untouched.
		if(fallbackType.equals(void.class) && fallbackFactoryType.equals(void.class)){
			Class<?> clientType = (Class<?>)FeignClientFactoryBeanAccessor.getFieldValue(feignClientFactoryBean, "type");
			try {
				fallbackFactoryType = getFallbakFactoryClass(clientType.getName());
				FeignClientFactoryBeanAccessor.setFieldValue(feignClientFactoryBean, "fallbackFactory", fallbackFactoryType);
				Object fallbackFactory = ReflectUtils.newInstance(fallbackFactoryType);
				// Registered under the full class name (hand-written nested factories all share the
				// simple name FallbackFactory) so the Feign factory bean can look up the fallback
				// factory instance by type.
				beanFactory.registerSingleton(fallbackFactoryType.getName(), fallbackFactory);
			} catch (CannotCompileException | NotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	private Class<?> getFallbakFactoryClass(String clientClassName) throws CannotCompileException, NotFoundException{
		// '$' is the JVM binary-name separator for nested types, so com.x.UserClient gives
		// com.x.UserClient$FallbackFactory.
		String fallbakFactoryClassName = clientClassName + "$FallbackFactory";
		try {
			// A null class loader means the default one; a missing class falls through to
			// generation.
			return ClassUtils.forName(fallbakFactoryClassName,null);
		} catch (ClassNotFoundException e) {}
		
		// No factory class exists yet: generate a ProxyFallbackFactory subclass bound to the client class name
		ClassPool pool = ClassPool.getDefault();
		CtClass fallbakFactoryClass = pool.makeClass(fallbakFactoryClassName);
		CtClass defaultFallbackFactoryClass = pool.get(ProxyFallbackFactory.class.getName());
		fallbakFactoryClass.setSuperclass(defaultFallbackFactoryClass);
		CtMethod getClientClassName = defaultFallbackFactoryClass.getMethod("getClientClassName", "()Ljava/lang/String;");
		// Copies the superclass method's signature into the new class, and setBody then makes it
		// return the client name as a string literal.
		getClientClassName = new CtMethod(getClientClassName, fallbakFactoryClass, null);
		getClientClassName.setBody("{return \"" + clientClassName + "\";}");
		fallbakFactoryClass.addMethod(getClientClassName);
		
		// Compiles and loads the generated class so ReflectUtils can instantiate it.
		return fallbakFactoryClass.toClass();
	}

}
