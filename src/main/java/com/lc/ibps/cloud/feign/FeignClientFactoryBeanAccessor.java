/*
 * Reads and writes fields of any bean by name through Spring reflection, so non-public fields of a
 * Feign factory bean can be read or replaced; both public methods share the lookup in findField.
 */
package com.lc.ibps.cloud.feign;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * 按字段名读写Feign客户端工厂bean的私有字段（type、name、fallback、fallbackFactory）。
 */
public abstract class FeignClientFactoryBeanAccessor {

	public static Object getFieldValue(Object bean, String fieldName) {
		return ReflectionUtils.getField(findField(bean, fieldName), bean);
	}

	public static void setFieldValue(Object bean, String fieldName, Object value) {
		ReflectionUtils.setField(findField(bean, fieldName), bean, value);
	}

	private static Field findField(Object bean, String fieldName) {
		// Searches the bean's class and its superclasses; the name must exist there, because
		// findField returns null when nothing matches.
		Field field = ReflectionUtils.findField(bean.getClass(), fieldName);
		ReflectionUtils.makeAccessible(field);
		return field;
	}

}
