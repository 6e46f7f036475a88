/*
 * Stand-in for the Liferay portal, which is not to be had here: its HttpService
 * over embedded Jetty, serving each registered servlet under /o/{alias}, and a main
 * that does the portal's part of starting JetDbServlet. Not part of the bundle.
 */
package org.fenrilia.jetdb;

import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;

import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

public class PortalStandIn implements HttpService {

	private final ContextHandlerCollection contexts = new ContextHandlerCollection();
	private final Map<String, ServletContextHandler> servlets = new HashMap<>();

	public PortalStandIn(int port) throws Exception {
		Server server = new Server(port);
		server.setHandler(contexts);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		JetDbServlet servlet = start(System.getProperty("liferay.home"), Integer.getInteger("port", 8080));
		Runtime.getRuntime().addShutdownHook(new Thread(servlet::stop));
	}

	static JetDbServlet start(String liferayHome, int port) throws Exception {
		PropsUtil.setProps((Props)Proxy.newProxyInstance(Props.class.getClassLoader(), new Class<?>[] {Props.class},
			(proxy, method, args) -> "liferay.home".equals(args[0]) ? liferayHome : null));
		JetDbServlet servlet = new JetDbServlet();
		servlet.setHttpService(new PortalStandIn(port));
		servlet.start();
		return servlet;
	}

	@Override
	public void registerServlet(String alias, Servlet servlet, @SuppressWarnings("rawtypes") Dictionary initparams,
			HttpContext context) throws ServletException {
		// This stub ignores initparams and context, and a reused alias is not refused, whereas the
		// OSGi HttpService refuses it with NamespaceException.
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/o" + alias);
		handler.addServlet(new ServletHolder(servlet), "/*");
		contexts.addHandler(handler);
		try {
			handler.start();
		} catch (Exception e) {
			throw new ServletException(e);
		}
		servlets.put(alias, handler);
	}

	@Override
	public void unregister(String alias) {
		contexts.removeHandler(servlets.remove(alias));
	}

	@Override
	public HttpContext createDefaultHttpContext() {
		// This stub returns null, whereas the OSGi HttpService returns a default HttpContext.
		return null;
	}

	@Override
	public void registerResources(String alias, String name, HttpContext context) {
		throw new UnsupportedOperationException();
	}
}
