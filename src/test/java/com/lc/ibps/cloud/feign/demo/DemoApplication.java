/*
 * Spring Boot test application that serves its own REST endpoints and calls them back through
 * Feign clients that declare no fallback, so every failure path ends in a generated fallback.
 * start boots it on one free port and reserves a second free port with no listener; main and
 * FeignHystrixTest then drive calls through DemoClient and DownClient and read status, cause and
 * message from each result.
 */
package com.lc.ibps.cloud.feign.demo;

import com.lc.ibps.cloud.entity.APIResult;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixCommand;
import com.netflix.hystrix.contrib.javanica.annotation.HystrixProperty;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.SocketUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 示例：一个Spring Boot应用，通过没有声明fallback的Feign客户端调用自身的接口，展示生成的fallback工厂、
 * 原因编码、@HystrixCommand属性和全局拦截器。
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class DemoApplication {

	/**
	 * A fallback result assigned to an EchoResult variable only works if the fallback builds this
	 * exact subtype rather than a plain APIResult.
	 */
	public static class EchoResult extends APIResult {
	}

	/**
	 * The URL points back at this same server through server.port, which start sets.
	 */
	@FeignClient(name = "demo", url = "http://localhost:${server.port}")
	public interface DemoClient {

		@GetMapping("/echo")
		EchoResult echo();

		@GetMapping("/log/apiInvoke")
		EchoResult logApiInvoke();

		/**
		 * No handler is mapped to /missing, so both methods get a 404; missingText returns String
		 * to exercise a return type that cannot hold an APIResult.
		 */
		@GetMapping("/missing")
		APIResult missing();

		@GetMapping("/missing")
		String missingText();

		@GetMapping("/slow")
		APIResult slow();

		/**
		 * The 200 ms timeout is shorter than the 600 ms sleep in slow(), so this call times out
		 * while the unannotated slow() still gets the real response.
		 */
		@HystrixCommand(commandProperties = @HystrixProperty(name = "execution.isolation.thread.timeoutInMilliseconds", value = "200"))
		@GetMapping("/slow")
		APIResult slowWithTimeout();

	}

	/** 指向本机一个没有服务监听的端口 */
	@FeignClient(name = "down", url = "http://localhost:${demo.down-port}")
	public interface DownClient {

		@GetMapping("/echo")
		EchoResult echo();

	}

	@Autowired
	private DemoClient demoClient;

	/** 回显收到的X-Authorization-*请求头 */
	@GetMapping({ "/echo", "/log/apiInvoke" })
	public EchoResult echo(@RequestHeader Map<String, String> headers) {
		// Names are lower-cased and collected in a TreeMap, so the message lists headers in sorted
		// order whatever order they arrived in, e.g. {x-authorization-access_token=token-1,
		// x-authorization-traceid=trace-1}.
		Map<String, String> received = new TreeMap<>();
		headers.forEach((name, value) -> {
			if (name.toLowerCase().startsWith("x-authorization-")) {
				received.put(name.toLowerCase(), value);
			}
		});
		EchoResult result = new EchoResult();
		result.setStatus(200);
		result.setMessage(received.toString());
		return result;
	}

	@GetMapping("/slow")
	public APIResult slow() throws InterruptedException {
		Thread.sleep(600);
		APIResult result = new APIResult();
		result.setStatus(200);
		result.setMessage("slow");
		return result;
	}

	/** 在处理请求时调用Feign客户端，拦截器转发本请求的鉴权与调用链请求头 */
	@GetMapping("/relay")
	public EchoResult relay() {
		return demoClient.echo();
	}

	public static ConfigurableApplicationContext start() {
		// Two distinct free ports: the first serves the application, the second becomes
		// demo.down-port with nothing listening, which gives DownClient a refused connection.
		Iterator<Integer> ports = SocketUtils.findAvailableTcpPorts(2).iterator();
		return new SpringApplicationBuilder(DemoApplication.class)
				.properties("server.port=" + ports.next(), "demo.down-port=" + ports.next()).run();
	}

	/** 带着X-Authorization-access_token与X-Authorization-traceid请求/relay */
	public static EchoResult relay(ConfigurableApplicationContext context, String accessToken, String traceId) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Authorization-access_token", accessToken);
		headers.set("X-Authorization-traceid", traceId);
		// local.server.port is the port the embedded server actually bound to.
		String url = "http://localhost:" + context.getEnvironment().getProperty("local.server.port") + "/relay";
		return new RestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<>(headers), EchoResult.class).getBody();
	}

	public static void main(String[] args) {
		try (ConfigurableApplicationContext context = start()) {
			DemoClient demo = context.getBean(DemoClient.class);
			print("relay -> echo", relay(context, "demo-token", "demo-trace"));
			print("log/apiInvoke", demo.logApiInvoke());
			print("missing (404)", demo.missing());
			print("slow", demo.slow());
			print("slow, 200ms timeout", demo.slowWithTimeout());
			print("nothing listening", context.getBean(DownClient.class).echo());
		}
	}

	private static void print(String call, APIResult result) {
		System.out.println(call + ": status=" + result.getStatus() + ", cause=" + result.getCause() + ", message=" + result.getMessage());
	}

}
