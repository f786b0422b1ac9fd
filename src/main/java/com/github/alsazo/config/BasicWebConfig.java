/*
 * Sets up Spring MVC for a subclass. It picks the response format from a query parameter, a path
 * extension or the Accept header, and falls back to JSON. It puts Jackson JSON and XML converters
 * ahead of string and byte-array ones, and registers resource locations and interceptors. Each
 * choice comes from an abstract hook, and a null hook result means off or default.
 */
package com.github.alsazo.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.mapper.DataMapperImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.accept.ContentNegotiationStrategy;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public abstract class BasicWebConfig implements WebMvcConfigurer {
	
	/**
	 * Fallback result of the Accept strategy, kept as a one-element immutable list so it can be
	 * returned as the resolved types directly.
	 */
	private static final List<MediaType> DEFAULT_MEDIA_TYPE = Collections.<MediaType>singletonList(MediaType.APPLICATION_JSON);
	
	@Override
	public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
		String parameterName = parameterName();
		// A null or blank name becomes empty, and an empty name turns parameter negotiation off; "
		// format " becomes "format", so ?format=xml would pick XML.
		parameterName		 = parameterName != null ? parameterName.trim() : "";
		configurer.parameterName(parameterName).favorParameter(!parameterName.isEmpty());
		
		boolean enableExtension = enableExtension();
		// Only the three extensions registered below count, and an unknown extension is not
		// ignored, so it fails negotiation.
		configurer.favorPathExtension(enableExtension)
				  .useRegisteredExtensionsOnly(true)
				  .ignoreUnknownPathExtensions(false);
		
		boolean enableAcceptHeader = enableAcceptHeader();
		configurer.ignoreAcceptHeader(!enableAcceptHeader);
		
		configurer.defaultContentType(DEFAULT_MEDIA_TYPE.get(0));
		configurer.mediaType("xml",  MediaType.APPLICATION_XML)
				  .mediaType("json", MediaType.APPLICATION_JSON)
				  .mediaType("txt",  MediaType.TEXT_PLAIN);
		
		configurer.defaultContentTypeStrategy(new ContentNegotiationStrategy() {
			@Override
			@SuppressWarnings("deprecation")
			public List<MediaType> resolveMediaTypes(NativeWebRequest webRequest) throws HttpMediaTypeNotAcceptableException {
				String[] headerValueArray = webRequest.getHeaderValues(HttpHeaders.ACCEPT);
				if (headerValueArray == null) {
					headerValueArray = webRequest.getHeaderValues(HttpHeaders.ACCEPT.toLowerCase());
					if (headerValueArray == null) {
						return DEFAULT_MEDIA_TYPE;
					}
					if (headerValueArray.length == 1 && MediaType.ALL_VALUE.equals(headerValueArray[0])) {
						return DEFAULT_MEDIA_TYPE;
					}
				}
				List<String> headerValues = Arrays.asList(headerValueArray);
				try {
					List<MediaType> mediaTypes = MediaType.parseMediaTypes(headerValues);
					MediaType.sortBySpecificityAndQuality(mediaTypes);
					return !CollectionUtils.isEmpty(mediaTypes) ? mediaTypes : DEFAULT_MEDIA_TYPE;
				} catch (InvalidMediaTypeException e) {
					// A header that cannot be parsed ends as not acceptable instead of falling
					// back to JSON.
					throw new HttpMediaTypeNotAcceptableException("Could not parse 'Accept' header " + headerValues + ": " + e.getMessage());
				}
			}
		});
		WebMvcConfigurer.super.configureContentNegotiation(configurer);
	}
	
	@Override
	public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
		DataMapper dataMapper = dataMapper();
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
		// Inserted at positions 0 and 1, so JSON and then XML are tried before anything already in
		// the list. The insert at 1 relies on the insert at 0 having run first.
		converters.add(0, new MappingJackson2HttpMessageConverter((ObjectMapper)dataMapper.mapper(DataMapper.Format.JSON)));
		converters.add(1, new MappingJackson2XmlHttpMessageConverter((ObjectMapper)dataMapper.mapper(DataMapper.Format.XML)));
		// Appended last, so they are asked only after the Jackson converters.
		converters.add(new StringHttpMessageConverter());
		converters.add(new ByteArrayHttpMessageConverter());
		WebMvcConfigurer.super.configureMessageConverters(converters);
	}
	
	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		registry.addResourceHandler("/swagger-ui.html").addResourceLocations("classpath:/META-INF/resources/swagger-ui.html");
		registry.addResourceHandler("/webjars/**").addResourceLocations("classpath:/META-INF/resources/webjars/");
		Map<String, String> resourceHandlers = resourceHandlers();
		if (resourceHandlers != null) {
			for (String name : resourceHandlers.keySet()) {
				// Each key is a URL pattern and its value a resource location, added after the
				// fixed Swagger and webjars mappings.
				registry.addResourceHandler(name).addResourceLocations(resourceHandlers.get(name));
			}
		}
		WebMvcConfigurer.super.addResourceHandlers(registry);
	}
	
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		HandlerInterceptor[] handlerInterceptors = handlerInterceptors();
		if (handlerInterceptors != null) {
			for (HandlerInterceptor handlerInterceptor : handlerInterceptors) {
				// Registered in array order.
				registry.addInterceptor(handlerInterceptor);
			}
		}
		WebMvcConfigurer.super.addInterceptors(registry);
	}
	
	/**
	 * Query parameter that picks the format; null or blank disables it.
	 */
	protected abstract String parameterName();
	
	protected abstract boolean enableExtension();
	
	protected abstract boolean enableAcceptHeader();
	
	/**
	 * Source of the JSON and XML mappers; null means a new DataMapperImpl.
	 */
	protected abstract DataMapper dataMapper();
	
	protected abstract HandlerInterceptor[] handlerInterceptors();
	
	protected abstract Map<String, String> resourceHandlers();

}
