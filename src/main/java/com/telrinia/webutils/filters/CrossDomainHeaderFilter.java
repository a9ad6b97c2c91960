/*
 * For requests whose URI ends in the segment "crossdomain.xml", adds an
 * X-Permitted-Cross-Domain-Policies header of "all" plus one-day cache headers, then passes the
 * request on. Every other request passes through unchanged. The headers are added before
 * chain.doFilter so they are already on the response when downstream code writes the body.
 */
package com.telrinia.webutils.filters;

import com.telrinia.webutils.headers.CacheUtils;

import java.io.IOException;
import java.util.Date;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CrossDomainHeaderFilter implements Filter {
    
    private static Logger log = Logger.getLogger(CrossDomainHeaderFilter.class);
    private FilterConfig config;

    @Override
    public void init(FilterConfig config) throws ServletException {
        this.config = config;
        log.debug("init from Xml Filter");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String url = httpRequest.getRequestURI();
		log.debug("Url :" + url.substring(url.lastIndexOf('/'), url.length()));
		// The log above keeps the slash, while this test skips it with +1: "/app/crossdomain.xml"
		// yields "crossdomain.xml", which must match exactly, case included.
		if (url.substring(url.lastIndexOf('/') + 1, url.length()).equals(
				"crossdomain.xml")) {

			HttpServletResponse httpResponse = (HttpServletResponse) response;
			httpResponse.addHeader("X-Permitted-Cross-Domain-Policies", "all");

			Date now = new Date();
			// 24*60*60*1000 = 86,400,000 ms, one day, which still fits in an int.
			Date expires = new Date(now.getTime()
					+ 24 * 60 * 60 * 1000);
			// max-age is in seconds: one day.
			CacheUtils.addCacheHeaders(httpResponse, 24 * 60 * 60,
					expires); 
			log.debug("do filter if from Xml Filter");
			chain.doFilter(httpRequest, httpResponse);
		} else {
			chain.doFilter(request, response);
			log.debug("do filter from Xml Filter");
		}
    }

    @Override
    public void destroy() {
        config = null;
    }

}
