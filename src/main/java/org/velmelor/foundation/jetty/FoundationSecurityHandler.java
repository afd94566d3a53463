package org.velmelor.foundation.jetty;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;

public class FoundationSecurityHandler extends AbstractHandler
{

	private static final String DEFAULT_URL = "http://localhost/monitor/index.php";
	private String redirectURL = DEFAULT_URL;
	private String cookieName = null;
	private String parameterName = null;
	private String[] allowTargets = null;
	private boolean bDebug = false;

	// ---------------------------------------------------------
	// ********************* PUBLIC METHODS *********************
	// ---------------------------------------------------------

	/**
	 * Handle Jetty Request
	 */
	public void handle(String target, HttpServletRequest request,
			HttpServletResponse response, int dispatch) throws IOException,
			ServletException
	{

		// Output debug info if required
		if (bDebug)
		{
			outputDebugInfo(target, request, response, dispatch);
		}

		// Allow particular target through
		if (isTargetAllowed(target))
		{
			return;
		}

		// Parse request for cookie or parameter
		boolean bCookieFound = false;
		if (cookieName != null && cookieName.length() > 0)
		{
			Cookie[] cookies = request.getCookies();
			if (cookies != null && cookies.length > 0)
			{
				Cookie cookie = null;
				for (int i = 0; i < cookies.length; i++)
				{
					cookie = cookies[i];
					if (cookieName.equalsIgnoreCase(cookie.getName())
							&& cookie.getValue() != null)
					{
						bCookieFound = true;
						break;
					}
				}
			}
		}

		// Check for parameter
		boolean bParameterFound = false;
		if (parameterName != null && parameterName.length() > 0)
		{
			String parameter = request.getParameter(parameterName);
			if (parameter != null)
			{
				bParameterFound = true;
			}
		}

		// Continue with current response if cookie and/or parameter found,
		// or if neither is configured, otherwise redirect.
		Request base_request = (request instanceof Request) ? (Request) request
				: HttpConnection.getCurrentConnection().getRequest();
		if (bCookieFound || bParameterFound
				|| (cookieName == null || cookieName.length() == 0)
				&& (parameterName == null || parameterName.length() <= 0))
		{
			base_request.setHandled(false);
		}
		else
		{
			base_request.setHandled(true);
			response.sendRedirect(redirectURL);
		}
	}

	/**
	 * Set debug flag, causes console output of incoming requests.
	 * 
	 * @param bDebug
	 */
	public void setDebug(boolean bDebug)
	{
		this.bDebug = bDebug;
	}

	/**
	 * Set name of security cookie. Program will look for the existence of this
	 * cookie in the request.
	 * 
	 * @param cookieName
	 */
	public void setCookieName(String cookieName)
	{
		this.cookieName = cookieName;
	}

	/**
	 * Set name of security parameter. Program will check for this parameter in
	 * the GET/POST parameters.
	 * 
	 * @param parameterName
	 */
	public void setParameterName(String parameterName)
	{
		this.parameterName = parameterName;
	}

	/**
	 * Set redirect URL if authentication fails.
	 * 
	 * @param url
	 */
	public void setRedirectURL(String url)
	{
		if (url != null && url.length() > 0)
		{
			redirectURL = url;
		}
	}

	/**
	 * All resource targets to be allowed access.
	 * 
	 * @param allowTargets
	 */
	public void setAllowTargets(String[] allowTargets)
	{
		this.allowTargets = allowTargets;
	}

	// ---------------------------------------------------------
	// ********************* INTERNAL METHODS *********************
	// ---------------------------------------------------------

	/**
	 * Check to see if this resource target is to be allowed through the filter.
	 * 
	 * @param target
	 * @return boolean
	 */
	private boolean isTargetAllowed(String target)
	{
		if (target == null || target.length() == 0)
		{
			return false;
		}

		if (allowTargets == null || allowTargets.length == 0)
		{
			return false;
		}

		String allowableTarget = null;
		for (int i = 0; i < allowTargets.length; i++)
		{
			allowableTarget = allowTargets[i];
			if (allowableTarget != null && target.startsWith(allowableTarget))
			{
				if (bDebug)
				{
					System.out.println("TARGET FOUND:  " + target
							+ ", Matches Allowable Target: " + allowableTarget);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Output request data to console.
	 * 
	 * @param target
	 * @param request
	 * @param response
	 * @param dispatch
	 */
	private void outputDebugInfo(String target, HttpServletRequest request,
			HttpServletResponse response, int dispatch)
	{
		System.out.println("------------ REQUEST ---------------");
		System.out.println("TARGET: " + target + ", Request: "
				+ request.getRequestURL() + "\n");

		System.out.println("-- Request Parameters --");
		Enumeration e = request.getParameterNames();
		String attr = null;
		while (e.hasMoreElements())
		{
			attr = (String) e.nextElement();
			System.out.println(attr + "=" + request.getParameter(attr));
		}
		System.out.println("-- End Request Parameters --\n");

		System.out.println("-- Request Headers --");
		e = request.getHeaderNames();
		while (e.hasMoreElements())
		{
			attr = (String) e.nextElement();
			System.out.println(attr + "=" + request.getHeader(attr));
		}
		System.out.println("-- End Request Headers --\n");

		System.out.println("-- Cookies --");
		Cookie cookies[] = request.getCookies();
		if (cookies != null)
		{
			for (int i = 0; i < cookies.length; i++)
			{
				Cookie cookie = cookies[i];
				System.out.println(cookie.getName() + "=" + cookie.getValue());
			}
		}
		System.out.println("-- End Cookies --\n");

		System.out.println("------------ END REQUEST ---------------\n");

	}

}
