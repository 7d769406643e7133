/*
 * Configures the web layer: it registers a security filter on all URLs ahead of other filters and,
 * when configuration allows, installs a catch-all exception resolver. The resolver first searches
 * the exception's cause chain for a business exception. If there is none, it maps known framework
 * exceptions to predefined error results, hides details behind a generic message outside the dev
 * environment, and otherwise builds a message naming the handler method. The chosen Result is
 * written straight to the response, and an empty ModelAndView is returned so no view is rendered.
 */
package com.lx.boot.web;

import com.lx.boot.OS;
import com.lx.constant.ConfigEunm;
import com.lx.constant.DefaultResult;
import com.lx.entity.Result;
import com.lx.util.exception.ResultServiceException;
import com.lx.util.exception.ServiceException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.ConstraintViolationException;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.ibatis.reflection.ReflectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class LXWebConfigurer implements WebMvcConfigurer {

	private static final Logger log = LoggerFactory.getLogger(LXWebConfigurer.class);

	/**
	 * 注册请求过滤器, 先于spring自身的过滤器执行
	 */
	@Bean
	public FilterRegistrationBean<SecurityFilter> securityFilterRegistration(AuthUtil authUtil) {
		// The filter receives the AuthUtil bean through its constructor and is mapped to every
		// path.
		FilterRegistrationBean<SecurityFilter> registration = new FilterRegistrationBean<>(new SecurityFilter(authUtil));
		registration.addUrlPatterns("/*");
		// Highest precedence puts it before the other registered filters; the enabled flag is read
		// once, when this bean is created.
		registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
		registration.setEnabled(ConfigEunm.SECURITY_FILTER_ENABLE.getBoolean());
		return registration;
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
	}

	/**
	 * 接管底层
	 * 默认错误处理, 只是日志输出与格式的Result<T>强转
	 */
	@Override
	public void configureHandlerExceptionResolvers(
	 List<HandlerExceptionResolver> resolvers) {
		// A non-empty list here replaces Spring's default resolver set, so when the setting is on
		// this resolver handles exceptions in their place.
		if (ConfigEunm.WEB_CONFIGURER_ENABLE.getBoolean()) {
    		resolvers.add(getHandler());
		}
	}

	private HandlerExceptionResolver getHandler() {
		return new HandlerExceptionResolver() {
			// 异常方法
			@Override
			public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
				// Makes sure a log trace id exists before any of the error logging below.
				setRequestId(request);
				String uri = request.getRequestURI();
				// A business exception anywhere in the cause chain takes priority over every
				// branch below.
				Result result = serviceExceptionLog(uri, e);
				if (result == null) {
					if (e instanceof ConstraintViolationException) {
						result = DefaultResult.VIOLATION_ERR
								.setMessage("接口 [" + uri + "] 参数验证出错:" + e);
						log.error(result.getMessage(), e);
					} else if (e instanceof MethodArgumentNotValidException notValidException) {
						// Joins binding errors with commas, as field and message for field errors
						// or the message alone for object-level ones, e.g. two field errors give
						// "name: must not be blank, age: must be positive".
						String res = notValidException.getBindingResult().getAllErrors().stream()
								.map(cv -> FieldError.class.isAssignableFrom(cv.getClass()) ? Optional.ofNullable((FieldError)
										cv).map(x -> x.getField() + ": " + cv.getDefaultMessage()).orElse("null")
										: Optional.ofNullable(cv).map(ObjectError::getDefaultMessage).orElse("null"))
								.collect(Collectors.joining(", "));
						result = DefaultResult.VIOLATION_ERR
								.setMessage("接口 [" + uri + "] 参数验证出错:" + res);
						log.error(result.getMessage(), e);
					} else if (e instanceof MissingServletRequestParameterException) {
						result = DefaultResult.MISS_ERR
								.setMessage("接口 [" + uri + "] 缺少参数:" + e.getMessage());
						log.error(result.getMessage(), e);
					} else if (e instanceof HttpMessageNotReadableException) {
						result = DefaultResult.PARS_ERR
								.setMessage("接口 [" + uri + "] 参数解析异常:" + e.getMessage());
						log.error(result.getMessage(), e);
					} else if (e instanceof NoHandlerFoundException) {
						result = DefaultResult.NO_HADNLER_ERR
								.setMessage("接口 [" + uri + "] 不存在");
						log.error(result.getMessage(), e);
					} else if (e instanceof ReflectionException) {
						result = DefaultResult.NO_HADNLER_ERR
								.setMessage("接口 [" + uri + "] 实体缺少字段!");
						log.error(result.getMessage(), e);
					} else if (!"dev".equals(OS.getEnv())) {
						result = Result.err("网络异常,请稍后重试!");
						log.error(result.getMessage(), e);
					} else if (e instanceof DataIntegrityViolationException) {
						result = DefaultResult.NO_HADNLER_ERR
								.setMessage("接口 [" + uri + "] 违反约束!" + e.getCause().getMessage());
						log.error(result.getMessage(), e);
					} else {
						String message;
						// The class and method are named only when the handler is a controller
						// method; any other handler yields the bare exception message.
						if (handler instanceof HandlerMethod handlerMethod) {
							message = String.format("接口 [%s] 出现异常，方法：%s.%s，异常摘要：%s",
									request.getRequestURI(),
									handlerMethod.getBean().getClass().getName(),
									handlerMethod.getMethod().getName(),
									e.getMessage());
						} else {
							message = e.getMessage();
						}
						result = Result.err(message);
						log.error(message, e);
					}
				}
				// The result goes to the response through OS.responseErrorResult; returning an
				// empty ModelAndView marks the exception as handled without rendering a view.
				OS.responseErrorResult(result);
				return new ModelAndView();
			}
		};
	}


	/**
	 * 业务层异常日志打印
	 * @param uri 请求地址
	 * @param e 异常
	 * @return 业务异常对应的结果, 非业务异常时返回null
	 */
	private Result serviceExceptionLog(String uri, Throwable e) {
		// Checks e and then each cause in turn; the first ServiceException found decides the
		// result, its own Result for a ResultServiceException, otherwise the generic service
		// error.
		do {
			if (e instanceof ServiceException) {
				// 业务异常
				final Result result;
				if (e instanceof ResultServiceException resultServiceException) {
					result = resultServiceException.getResult();
				} else {
					result = DefaultResult.SERVICE_ERR
							.setMessage("网络异常,请稍后重试! ");
				}
				log.error("接口 [" + uri + "] 业务层出错[" + result.getCode() + "]=>", e);
				return result;
			}
		} while ((e = e.getCause()) != null);
		// Null tells resolveException to fall through to the framework-exception branches.
		return null;
	}

	private void setRequestId(HttpServletRequest request) {
		try {
			// Only sets a trace id when MDC has none yet; any error here is logged and swallowed
			// so it cannot hide the exception being resolved.
			if (MDC.get("requestId") == null && request != null) {
				OS.setLogTraceId();
			}
		} catch (Exception e) {
			log.error("解析日志信息错误", e);
		}
	}

}
