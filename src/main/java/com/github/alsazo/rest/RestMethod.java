/*
 * Builds Commons HttpClient requests for six HTTP verbs, each constant holding the HttpMethod
 * class it instantiates, and converts cookies to and from the Cookie header format. newHttpMethod
 * puts name/value pairs in the form body for POST or in the query string otherwise, and attaches a
 * byte entity where the method accepts one.
 */
package com.github.alsazo.rest;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.OptionsMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.httpclient.util.URIUtil;

public enum RestMethod {
	GET(GetMethod.class),
	POST(PostMethod.class),
	PUT(PutMethod.class),
	DELETE(DeleteMethod.class),
	HEAD(HeadMethod.class),
	OPTIONS(OptionsMethod.class);
	
	private final Class<? extends HttpMethod> targetClass;
	
	private RestMethod(Class<? extends HttpMethod> _targetClass) {
		this.targetClass = _targetClass;
	}

	public HttpMethod newHttpMethod(String url, RestPair... parameters) throws Exception {
		return newHttpMethod(url, null, parameters);
	}
	
	public HttpMethod newHttpMethod(String url, byte[] entity, RestPair... parameters) throws Exception {
	    URL u = new URL(url);
	    // An https URL replaces the JVM-wide "https" protocol registration with an
	    // SSLProtocolSocketFactory, taking the URL's port or 443 as default port for every later
	    // https request.
	    if ("https".equals(u.getProtocol())) {
			SSLProtocolSocketFactory factory = new SSLProtocolSocketFactory();
			Protocol https = new Protocol("https", factory, u.getPort() != -1 ? u.getPort() : 443);
			Protocol.registerProtocol("https", https);
	    }
	    HttpMethod method = targetClass.newInstance();
	    // POST pairs become form body parameters and the URL is passed unescaped, so URI escapes
	    // it; pairs with null values are dropped.
	    if (method instanceof PostMethod) {
	    	method.setURI(new org.apache.commons.httpclient.URI(url, false));
	    	for (RestPair parameter : parameters) {
	    		if (parameter.getValue() != null) {
	    			((PostMethod)method).setParameter(parameter.getName(), parameter.getValue().toString());
	    		}
	    	}
	    } else {
	    	// Names and values are percent-encoded for the query; each pair ends in '&' and the
	    	// last one is trimmed below.
	    	StringBuilder sb = new StringBuilder();
	    	for (RestPair parameter : parameters) {
	    		if (parameter.getValue() != null) {
	    			sb.append(URIUtil.encodeWithinQuery(parameter.getName())).append("=").append(URIUtil.encodeWithinQuery(parameter.getValue().toString())).append("&");
	    		}
			}
	    	if (sb.length() != 0) {
	    		sb.deleteCharAt(sb.length() - 1);
	    	}
	    	String curl = new org.apache.commons.httpclient.URI(url, false).getEscapedURI() + (sb.length() == 0 ? "" : (url.indexOf("?") != -1 ? "&" : "?") + sb.toString());
	    	method.setURI(new org.apache.commons.httpclient.URI(curl, true));
	    }
	    // Only entity-enclosing methods, POST and PUT here, take the byte entity; for GET, DELETE,
	    // HEAD and OPTIONS it is ignored.
	    if (entity != null) {
	    	if (method instanceof EntityEnclosingMethod) {
	    		((EntityEnclosingMethod)method).setRequestEntity(new ByteArrayRequestEntity(entity));
	    	}
	    }
	    return method;
	}
	
	/**
	 * Same as the two-argument newHttpMethod but wraps any checked exception in a RuntimeException
	 * with the original as cause.
	 */
	public HttpMethod newHttpMethod_R(String url, RestPair... parameters) {
		try {
			return newHttpMethod(url, parameters);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Null headers are skipped; concatenation turns a null name or value into the text "null", and
	 * setRequestHeader replaces an earlier header of the same name.
	 */
	public static void setHeaders(HttpMethod method, RestPair... headers) {
		for (RestPair header : headers) {
			if (header != null) {
				String name = header.getName() + "";
				String value = header.getValue() + "";
				method.setRequestHeader(name, value);		
			}
		}
	}
	
	public static void setCookies(HttpMethod method, String cookies) {
        if (cookies != null) {
        	method.setRequestHeader("Cookie", cookies);
        }
	}
	
	public static void setCookies(HttpMethod method, List<Cookie> cookies) {
        if (cookies != null) {
        	setCookies(method, cookies.toArray(new Cookie[] {}));
        }
	}
	
	/**
	 * Joins cookies as "name=value; " and trims the last two characters, so cookies a=1 and b=2
	 * give "a=1; b=2"; an empty array adds no header.
	 */
	public static void setCookies(HttpMethod method, Cookie... cookies) {
        String strCookies = "";
        for (Cookie cookie : cookies) {
        	String name = (cookie.getName() + "");
        	String value = (cookie.getValue() + "");
           	strCookies += name + "=" + value + "; ";
		}
        if (strCookies.length() > 2) {
        	strCookies = strCookies.substring(0, strCookies.length() - 2);
        	setCookies(method, strCookies);
        }
	}
	
	/**
	 * Cookies from all lists are joined into one header; HashMap key order makes the cookie order
	 * unspecified, and null lists are skipped.
	 */
	public static void setCookies(HttpMethod method, Map<String, List<Cookie>> mapCookies) {
		if (mapCookies == null) {
			return;
		}
		String strCookies = "";
		Iterator<String> iterator = mapCookies.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			List<Cookie> cookies = mapCookies.get(key);
			if (cookies == null) {
				continue;
			}
			for (Cookie cookie : cookies) {
				String name = cookie.getName() + "";
				String value = cookie.getValue() + "";
				strCookies += name + "=" + value + "; ";
			}
		}
        if (strCookies.length() > 2) {
        	strCookies = strCookies.substring(0, strCookies.length() - 2);
        	setCookies(method, strCookies);
        }
	}
	
	public static Map<String, List<Cookie>> getCookiesMap(Cookie... cookies) {
		Map<String, List<Cookie>> map = new HashMap<String, List<Cookie>>();
		for (Cookie cookie : cookies) {
			if (cookie != null) {
				String name = (cookie.getName() + "");
				List<Cookie> list = map.get(name);
				if (list == null) {
					list = new ArrayList<Cookie>();
					map.put(name, list);
				}
				list.add(cookie);
			}
		}
		return map;
	}
	
	public static Map<String, List<Cookie>> getCookiesMap(String strCookies) {
		Map<String, List<Cookie>> map = new HashMap<String, List<Cookie>>();
		if (strCookies == null) {
			return map;
		}
		// Pairs must be separated by exactly "; ". Each pair splits at its first '=', so "t=a=b"
		// gives name t with value "a=b"; pairs without '=' are dropped and only the name is
		// trimmed.
		String[] split = strCookies.split("; ");
		for (String cookiePair : split) {
			int idx = cookiePair.indexOf("=");
			if (idx != -1) {
				String name = cookiePair.substring(0, idx).trim();
				String value = cookiePair.substring(idx + 1);
				List<Cookie> list = map.get(name);
				if (list == null) {
					list = new ArrayList<Cookie>();
					map.put(name, list);
				}
				Cookie cookie = new Cookie();
				cookie.setName(name);
				cookie.setValue(value);
				list.add(cookie);
			}
		}
		return map;
	}

}
