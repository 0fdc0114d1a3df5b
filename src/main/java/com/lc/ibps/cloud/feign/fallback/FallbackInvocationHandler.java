/*
 * Proxy handler that stands in for a Feign client interface after a call fails, so that each
 * interface method answers with an APIResult describing the failure. It holds the client type and
 * the failure cause. resolveCauseReason unwraps the cause to its innermost throwable and maps its
 * type to a StateEnum code and message. invoke logs that reason, and getReturnValue builds the
 * result through APIResultFactory.
 */
package com.lc.ibps.cloud.feign.fallback;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.factory.APIResultFactory;
import com.netflix.client.ClientException;
import com.netflix.hystrix.HystrixCircuitBreaker;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.exception.HystrixTimeoutException;

import feign.Feign;
import feign.FeignException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackInvocationHandler implements InvocationHandler{

	private static final Logger logger = LoggerFactory.getLogger(FallbackInvocationHandler.class);

	private Class<?> clientType;

	/**
	 * Failure that triggered the fallback; resolveCauseReason dereferences it, so it must be
	 * non-null before a client method is invoked.
	 */
	private Throwable cause;

	public FallbackInvocationHandler(Class<?> clientType,Throwable cause){
		this.clientType = clientType;
		this.cause = cause;
	}
	
	public Throwable getCause(){
		return cause;
	}

	@Override
	public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// If the method is a method from Object then defer to normal invocation on this handler
		// (invoking it on the proxy would come back here without end).
		if (method.getDeclaringClass().equals(Object.class)) {
			return method.invoke(this, args);
		}
		// Any failure while resolving or building the result is logged with the method's config
		// key and rethrown, with checked throwables wrapped so callers only see unchecked
		// exceptions.
		try{
			CauseReason reason = resolveCauseReason(method);
			if (logger.isErrorEnabled()) {
				logger.error(reason.asString(), cause);
			}
			return getReturnValue(method, reason);
		}catch (Throwable e) {
			String configKey = Feign.configKey(clientType,method);
			if (logger.isErrorEnabled()) {
				logger.error("服务：{}的fallback方式出现异常，{}",configKey,e.getMessage(),e);
			}
			if(e instanceof RuntimeException){
				throw e;
			}else{
				throw new RuntimeException(e);
			}
		}
	}
	
	public void setCause(Throwable cause) {
		this.cause = cause;
	}

	protected Object getReturnValue(Method method,CauseReason reason){
		Class<?> returnType = method.getReturnType();
		// Accepts APIResult or any subtype; the status comes from the reason (HYSTRIX_FALLBACK by
		// default), together with the reason code and message.
		if(APIResult.class.isAssignableFrom(returnType)){
			return APIResultFactory.build(returnType, reason.getStatus(),reason.getReasonCode(), reason.getMessage());
		}else{
			throw new RuntimeException("方法：" + Feign.configKey(clientType,method) + "的返回值:"+returnType.getName()+"不合法。");
		}
	}

	private boolean circuitBreakerIsOpen(Method method){
		String configKey = Feign.configKey(clientType,method);
		// The command key is built from the Feign config key; a null breaker for that key is
		// treated as closed.
		HystrixCommandKey key = HystrixCommandKey.Factory.asKey(configKey);
		HystrixCircuitBreaker breaker = HystrixCircuitBreaker.Factory.getInstance(key);
		return breaker!=null?breaker.isOpen():false;
	}
	
	/**
	 * Follows getCause down to the innermost throwable, stopping when the cause is absent or is
	 * the throwable itself. For example, a RuntimeException wrapping a ConnectException yields the
	 * ConnectException.
	 */
	private Throwable findCause(Throwable cause){
		//判断是不是自己套自己,套自己是无意义的
		if(cause.getCause()==null){
			return cause;
		}
		if(cause.getCause().equals(cause)){
			return cause;
		}else{
			return findCause(cause.getCause());
		}
	}

	private CauseReason resolveCauseReason(Method method){
		// Defaults to CLIENT_INVOKE_EXCEPTION with the outer cause's message; each branch below
		// replaces these with a more specific code and text.
		String reasonCode = StateEnum.CLIENT_INVOKE_EXCEPTION.getCode()+"";
		String message = cause.getMessage();
		String realCauseMessage;
		Throwable realCause = findCause(cause);
		// Connect and read-timeout failures keep the outer message, prefixed with the state text.
		if(realCause instanceof ConnectException){
			reasonCode = StateEnum.CONNECT_ERROR.getCode()+"";
			message = StateEnum.CONNECT_ERROR.getText()+":"+message;
		}else if(realCause instanceof SocketTimeoutException){
			reasonCode = StateEnum.SOCKET_READ_TIMEOUT.getCode()+"";
			message = StateEnum.SOCKET_READ_TIMEOUT.getText()+":"+message;
		}else{
			realCauseMessage = realCause.getMessage();
			if(realCause instanceof ClientException){
				// Only the load balancer's "no available server" ClientException is reclassified,
				// and other ClientExceptions keep the default. The service name is the trimmed
				// text after the first colon, so "...for client: user-service" gives
				// "user-service".
				if(realCauseMessage.startsWith("Load balancer does not have available server for client")){
					reasonCode = StateEnum.UNAVAILABLE_SERVICE.getCode()+"";
					String serviceName = realCauseMessage.split(":")[1].trim();
					message = "服务" + serviceName + "不可用，原因：" + message;
				}
			}else if(realCause instanceof HystrixTimeoutException){
				reasonCode = StateEnum.HYSTRIX_TIMEOUT.getCode()+"";
				message = StateEnum.HYSTRIX_TIMEOUT.getText();
			}else if(realCause instanceof RejectedExecutionException){
				reasonCode = StateEnum.HYSTRIX_THREAD_POOL_FULL.getCode()+"";
				message = StateEnum.HYSTRIX_THREAD_POOL_FULL.getText();
			}else if(realCause instanceof FeignException){
				FeignException e = (FeignException)realCause;
				// Only 404 gets its own code; every other HTTP status keeps the default.
				switch (e.status()) {
					case 404:
						reasonCode = StateEnum.REQUEST_404.getCode()+"";
						message = StateEnum.REQUEST_404.getText();
						break;
	
					default:
						break;
				}
			}else if(realCause instanceof RuntimeException){
				// An open breaker takes precedence, and semaphore rejection is recognised only by
				// this exact message text.
				if(circuitBreakerIsOpen(method)){
					reasonCode = StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN.getCode()+"";
					message = StateEnum.HYSTRIX_CIRCUITBREAKER_OPEN.getText();
				}else{
					if("could not acquire a semaphore for execution".equals(realCauseMessage)){
						reasonCode = StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED.getCode()+"";
						message = StateEnum.HYSTRIX_SEMAPHORE_NOT_ACQUIRED.getText();
					}
				}
			}
		}

		String configKey = Feign.configKey(clientType,method);
		// Every message is wrapped with the config key, for example
		// "服务UserClient#get(String)不可用，原因：" followed by the reason.
		return new CauseReason(reasonCode,"服务" + configKey + "不可用，原因：" + message);
	}

	/**
	 * Value passed from resolveCauseReason to getReturnValue and to the log; status starts as
	 * HYSTRIX_FALLBACK and can be replaced through setStatus.
	 */
	public static class CauseReason{
		/**
		 * APIResult.status字段的值，默认为StateEnum.HYSTRIX_FALLBACK.getCode()。
		 */
		private Integer status = StateEnum.HYSTRIX_FALLBACK.getCode();
		
		private String reasonCode;
		private String message;

		public CauseReason(String reasonCode,String message){
			this.reasonCode = reasonCode;
			this.message = message;
		}

		public String asString(){
			return toString();
		}

		public String getMessage() {
			return message;
		}

		public String getReasonCode() {
			return reasonCode;
		}
		
		public Integer getStatus() {
			return status;
		}
		
		public void setStatus(Integer status) {
			this.status = status;
		}

		@Override
		public String toString() {
			// This reasonCode-message form is the text that invoke logs.
			return reasonCode + "-" + message;
		}

	}

}
