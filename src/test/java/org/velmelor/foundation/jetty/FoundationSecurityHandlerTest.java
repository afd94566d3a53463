/*
 * Starts the Jetty 6 server that etc/jetty.xml describes before each test and stops it after, so
 * each test begins with freshly configured settings. Each test sends real HTTP requests through
 * get, which reduces a response to the status plus either the Location path or the whole body.
 * Some tests change the security handler's settings or replace it in the handler list before
 * requesting.
 */
package org.velmelor.foundation.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.HandlerList;
import org.mortbay.xml.XmlConfiguration;

/**
 * Runs the handler in the Jetty 6 server that etc/jetty.xml starts.
 */
public class FoundationSecurityHandlerTest
{

	/**
	 * A 302 whose Location path is /login.html, as get formats it.
	 */
	private static final String REDIRECTED = "302 /login.html";
	private static final String GUARDED_PAGE = "200 <html><body>Guarded page</body></html>\n";
	private Server server;
	private HandlerList list;
	private FoundationSecurityHandler handler;

	@Before
	public void start() throws Exception
	{
		// Set before configure runs; get later reads the actual bound port from the first
		// connector.
		System.setProperty("jetty.port", "0");
		server = (Server) new XmlConfiguration(new File("etc/jetty.xml")
				.toURI().toURL()).configure();
		server.start();
		list = (HandlerList) server.getHandler();
		// Relies on jetty.xml putting the security handler first in the list, with the handler
		// serving pages second.
		handler = (FoundationSecurityHandler) list.getHandlers()[0];
	}

	@After
	public void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Request a target, return the status and the Location or the body.
	 */
	private String get(String target, String cookie) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:"
				+ server.getConnectors()[0].getLocalPort() + target)
				.openConnection();
		// Redirects are not followed, so the 302 and its Location stay visible.
		c.setInstanceFollowRedirects(false);
		if (cookie != null)
		{
			c.setRequestProperty("Cookie", cookie);
		}
		int status = c.getResponseCode();
		if (status == 302)
		{
			// Only the path is kept, so the runtime host and port never affect assertions.
			return "302 " + new URL(c.getHeaderField("Location")).getPath();
		}
		// HttpURLConnection throws from getInputStream on 4xx or 5xx, so the error stream is read
		// instead.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		// With the \A delimiter, Scanner returns the whole stream as one token.
		return status + " " + new Scanner(in).useDelimiter("\\A").next();
	}

	@Test
	public void cookieInAnyCaseLetsRequestOn() throws Exception
	{
		assertEquals(GUARDED_PAGE, get("/", "sessionKEY=1"));
	}

	@Test
	public void parameterLetsRequestOn() throws Exception
	{
		assertEquals(GUARDED_PAGE, get("/?token=1", null));
	}

	@Test
	public void requestWithNeitherIsRedirected() throws Exception
	{
		assertEquals(REDIRECTED, get("/", null));
	}

	@Test
	public void allowedTargetGoesOn() throws Exception
	{
		assertTrue(get("/login.html", null).contains("200 <html><body>Login"));
	}

	@Test
	public void everyRequestGoesOnWhenNeitherNameIsSet() throws Exception
	{
		// An empty cookie name and a null parameter name are both expected to count as unset.
		handler.setCookieName("");
		handler.setParameterName(null);
		assertEquals(GUARDED_PAGE, get("/", null));
	}

	@Test
	public void debugPrintsRequest() throws Exception
	{
		handler.setDebug(true);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes sure the handler's println output reaches the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try
		{
			get("/?token=7", "crumb=9");
		}
		finally
		{
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text, text.contains("TARGET: /, Request: http://localhost:"));
		assertTrue(text, text.contains("token=7"));
		assertTrue(text, text.contains("Cookie=crumb=9"));
		assertTrue(text, text.contains("-- Cookies --\ncrumb=9\n"));
	}

	@Test
	public void defaultRedirectURLIsKeptWhenNoneOrEmptyIsSet() throws Exception
	{
		// A fresh handler is swapped in at index 0, keeping the list's second handler, to check
		// the default redirect target.
		handler = new FoundationSecurityHandler();
		handler.setCookieName("SessionKey");
		handler.setRedirectURL("");
		handler.setRedirectURL(null);
		list.setHandlers(new Handler[] { handler, list.getHandlers()[1] });
		assertEquals("302 /monitor/index.php", get("/", null));
	}

	@Test
	public void otherCookieOrAbsentParameterStillRedirects() throws Exception
	{
		assertEquals(REDIRECTED, get("/", "Session=1; Key=1"));
		handler.setCookieName(null);
		// A parameter named tokens must not match token.
		assertEquals(REDIRECTED, get("/?tokens=1", null));
	}

}
