/*
 * Starts an embedded Jetty server that serves the webapp resources through Vaadin's servlet on the
 * loopback interface, with annotation scanning enabled, and blocks until the server stops.
 */
package com.calbetra.example;

import com.calbetra.services.i18n.CachedI18NProvider;
import com.vaadin.flow.server.Constants;
import com.vaadin.flow.server.VaadinServlet;

import java.net.URL;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Starts the example in embedded Jetty on 127.0.0.1 (port: system property {@code example.port}, default 8080),
 * with Vaadin's servlet in development mode and the library's i18n provider.
 */
public final class ExampleLauncher {

	private ExampleLauncher() {
	}

	public static void main(String[] args) throws Exception {
		final String root = ExampleLauncher.class.getResource("/webapp/ROOT").toString();
		final WebAppContext context = new WebAppContext();
		// Drops the last four characters, "ROOT", so the base resource is the webapp directory
		// that contains it; for example, .../webapp/ROOT becomes .../webapp/.
		context.setBaseResource(Resource.newResource(new URL(root.substring(0, root.length() - 4))));
		context.setContextPath("/");
		final ServletHolder vaadin = context.addServlet(VaadinServlet.class, "/*");
		vaadin.setInitParameter(Constants.I18N_PROVIDER, CachedI18NProvider.class.getName());
		// Annotations are scanned in every jar and in every classes directory on the container's
		// path.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*\\.jar|.*/classes/.*");
		context.setConfigurationDiscovered(true);
		context.getServletContext().setExtendedListenerTypes(true);
		WebSocketServerContainerInitializer.initialize(context);

		final Server server = new Server();
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Integer.getInteger falls back to 8080 when the property is unset or is not a number.
		connector.setPort(Integer.getInteger("example.port", 8080));
		server.addConnector(connector);
		server.setHandler(context);
		// The annotation configuration is inserted ahead of the jetty-web.xml step in the server's
		// default configuration list.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
				AnnotationConfiguration.class.getName());
		server.start();
		server.join();
	}
}
