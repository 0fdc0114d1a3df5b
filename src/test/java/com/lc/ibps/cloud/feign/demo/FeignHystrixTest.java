/*
 * JUnit tests that boot DemoApplication once for the whole class and check the Feign and Hystrix
 * integration against it: default property values, which clients receive a generated fallback
 * factory, the status and cause a fallback reports for each kind of failure, @HystrixCommand
 * properties becoming Hystrix configuration, and forwarded authorization headers. The nested
 * clients are picked up by the same context and cover clients with their own fallback or fallback
 * factory.
 */
package com.lc.ibps.cloud.feign.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.feign.FeignClientFactoryBeanAccessor;
import com.lc.ibps.cloud.feign.config.FeignHystrixConfig;
import com.lc.ibps.cloud.feign.demo.DemoApplication.DemoClient;
import com.lc.ibps.cloud.feign.demo.DemoApplication.DownClient;
import com.lc.ibps.cloud.feign.demo.DemoApplication.EchoResult;
import com.lc.ibps.cloud.feign.fallback.FallbackInvocationHandler;
import com.lc.ibps.cloud.feign.fallback.ProxyFallbackFactory;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixCommand;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixProperty;
import com.netflix.hystrix.exception.HystrixRuntimeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;

public class FeignHystrixTest {

	private static final String ENABLED = "feign.hystrix.enabled";
	private static final String SEMAPHORE = "hystrix.command.default.fallback.isolation.semaphore.maxConcurrentRequests";

	/**
	 * Supplies its own ProxyFallbackFactory, which generation must leave in place; its coreSize 3
	 * thread-pool property is checked under the client name own.
	 */
	@FeignClient(name = "own", url = "http://localhost:${demo.down-port}")
	public interface OwnFactoryClient {
		@HystrixCommand(threadPoolProperties = @HystrixProperty(name = "coreSize", value = "3"))
		@GetMapping("/echo")
		APIResult echo();

		class FallbackFactory extends ProxyFallbackFactory {
			@Override
			public String getClientClassName() {
				return OwnFactoryClient.class.getName();
			}
		}
	}

	// a second hand-written factory: both are named FallbackFactory
	@FeignClient(name = "own2", url = "http://localhost:${demo.down-port}")
	public interface SecondOwnFactoryClient {
		@GetMapping("/echo")
		APIResult echo();

		class FallbackFactory extends ProxyFallbackFactory {
			@Override
			public String getClientClassName() {
				return SecondOwnFactoryClient.class.getName();
			}
		}
	}

	/**
	 * Declares a plain fallback, so the factory bean's fallbackFactory field must stay at the
	 * annotation default void.class.
	 */
	@FeignClient(name = "declared", url = "http://localhost:${demo.down-port}", fallback = DeclaredFallbackClient.Fallback.class)
	public interface DeclaredFallbackClient {
		@GetMapping("/echo")
		APIResult echo();

		@Component
		class Fallback implements DeclaredFallbackClient {
			@Override
			public APIResult echo() {
				return new APIResult();
			}
		}
	}

	private static ConfigurableApplicationContext context;
	private static DemoClient demo;

	@BeforeClass
	public static void start() {
		context = DemoApplication.start();
		demo = context.getBean(DemoClient.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void defaultsAreSetWhenNotConfigured() {
		// With nothing configured, the running environment must report Feign Hystrix enabled and a
		// fallback semaphore limit of 1000.
		Environment environment = context.getEnvironment();
		assertEquals("true", environment.getProperty(ENABLED));
		assertEquals("1000", environment.getProperty(SEMAPHORE));
	}

	@Test
	public void configuredDefaultsAreLeftAlone() throws Exception {
		// Clearing the system properties first means only the MockEnvironment values reach the
		// config, so any system property seen afterwards came from afterPropertiesSet.
		String enabled = System.clearProperty(ENABLED);
		String semaphore = System.clearProperty(SEMAPHORE);
		try {
			FeignHystrixConfig config = new FeignHystrixConfig();
			config.setEnvironment(new MockEnvironment().withProperty(ENABLED, "false").withProperty(SEMAPHORE, "50"));
			config.afterPropertiesSet();
			// With both values already configured, afterPropertiesSet must write neither default
			// into the system properties.
			assertNull(System.getProperty(ENABLED));
			assertNull(System.getProperty(SEMAPHORE));
		} finally {
			System.setProperty(ENABLED, enabled);
			System.setProperty(SEMAPHORE, semaphore);
		}
	}

	@Test
	public void fallbackFactoryIsGeneratedOnlyWhenNoneIsDeclared() {
		// DemoClient declares no fallback, so its factory bean gets a generated class named after
		// the client plus $FallbackFactory, registered as a bean and producing a proxy of the
		// client.
		Class<?> generated = (Class<?>) field(DemoClient.class, "fallbackFactory");
		assertEquals(DemoClient.class.getName() + "$FallbackFactory", generated.getName());
		Object fallback = ((ProxyFallbackFactory) context.getBean(generated)).create(new RuntimeException());
		assertTrue(fallback instanceof DemoClient);
		assertTrue(fallback.toString().startsWith(FallbackInvocationHandler.class.getName()));
		assertEquals(OwnFactoryClient.FallbackFactory.class, field(OwnFactoryClient.class, "fallbackFactory"));
		assertEquals(DeclaredFallbackClient.Fallback.class, field(DeclaredFallbackClient.class, "fallback"));
		assertEquals(void.class, field(DeclaredFallbackClient.class, "fallbackFactory"));
	}

	@Test
	public void fallbackAnswersWithReasonForTheCause() {
		// The 404 from the unmapped /missing maps to REQUEST_404 (cause "6007"), and the refused
		// connection maps to CONNECT_ERROR.
		assertFallback(demo.missing(), StateEnum.REQUEST_404, "DemoClient#missing()");
		EchoResult refused = context.getBean(DownClient.class).echo();
		assertFallback(refused, StateEnum.CONNECT_ERROR, "DownClient#echo()");
		// missingText declares String, so the fallback fails, Hystrix wraps that failure, and the
		// test checks the message of its cause.
		try {
			demo.missingText();
			fail("a fallback for a method that does not return APIResult must throw");
		} catch (HystrixRuntimeException e) {
			assertTrue(e.getFallbackException().getCause().getMessage().endsWith("的返回值:java.lang.String不合法。"));
		}
	}

	@Test
	public void hystrixCommandAnnotationPropertiesTakeEffect() {
		// The 200 ms timeout against the 600 ms endpoint yields HYSTRIX_TIMEOUT, while slow()
		// without the annotation still gets the real response.
		assertFallback(demo.slowWithTimeout(), StateEnum.HYSTRIX_TIMEOUT, "DemoClient#slowWithTimeout()");
		assertEquals("slow", demo.slow().getMessage());
		assertEquals("3", context.getEnvironment().getProperty("hystrix.threadpool.own.coreSize"));
	}

	@Test
	public void interceptorForwardsAuthorizationHeaders() {
		// Headers of the incoming /relay request are forwarded to the echo call along with an
		// inner marker; a call made outside any request carries anonymous and inner markers
		// instead.
		assertEquals("{x-authorization-access_token=token-1, x-authorization-inner=Y, x-authorization-traceid=trace-1}",
				DemoApplication.relay(context, "token-1", "trace-1").getMessage());
		assertEquals("{x-authorization-anonymous=Y, x-authorization-inner=Y}", demo.logApiInvoke().getMessage());
	}

	private static Object field(Class<?> clientType, String fieldName) {
		// The & prefix makes Spring return the FactoryBean itself rather than the client proxy it
		// produces; Feign client beans are registered under the interface's class name.
		return FeignClientFactoryBeanAccessor.getFieldValue(context.getBean("&" + clientType.getName()), fieldName);
	}

	private static void assertFallback(APIResult result, StateEnum reason, String configKey) {
		// Every fallback result has status 6000, the reason code as a string in cause, and a
		// message that starts with text naming the config key, e.g. DemoClient#missing().
		assertEquals(Integer.valueOf(StateEnum.HYSTRIX_FALLBACK.getCode()), result.getStatus());
		assertEquals(String.valueOf(reason.getCode()), result.getCause());
		assertTrue(result.getMessage(), result.getMessage().startsWith("服务" + configKey + "不可用，原因："));
	}

}
