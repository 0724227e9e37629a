package com.calbetra.services;

import com.calbetra.services.core.Loggable;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Sends http and https through one fixed HTTP proxy unless the host looks local; other schemes go
 * to the delegate or connect directly.
 */
public class HttpProxySelector extends ProxySelector
implements Serializable, Loggable
{
	private static final long serialVersionUID = 757458580217464375L;

	private final String host;
	private final int port;

	private ProxySelector delegate = null;

	/**Creates a new instance.
	 * 
	 * @param host the host name or ip address of the proxy server
	 * @param port the port number of the proxy server
	 * @param selector the selector used for schemes other than http and https, may be null
	 */
	public HttpProxySelector(String host, int port, ProxySelector selector)
	{
		this.host = host;
		this.port = port;
		this.delegate = selector;
	}

	@Override
	public List<Proxy> select(URI uri)
	{
		List<Proxy> proxies = new ArrayList<>();
		final String scheme = uri.getScheme();
		// Scheme test ignores case; a null scheme fails both tests and takes the delegate branch.
		// A null host skips the local check and gets the proxy.
		if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
		{
			// local hosts bypass the proxy
			if (uri.getHost() != null
					&& ("localhost".matches(uri.getHost().toLowerCase())
							|| uri.getHost().toLowerCase().matches("127.*")))
				proxies.add(Proxy.NO_PROXY);
			else
				proxies.add(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(getHost(), getPort())));
		}
		else
		{
			if (this.delegate != null)
				proxies = this.delegate.select(uri);
			else
				proxies.add(Proxy.NO_PROXY);
		}
		return proxies;
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
	{
		// Only logs the failure; select keeps returning the same proxy afterwards.
		getLogger().log(Level.SEVERE, String.format("%s#connectFailed: could not connect to:%s", this.getClass().getSimpleName(), uri), ioe);
	}

	public final String getHost()
	{
		return host;
	}

	public final int getPort()
	{
		return port;
	}

}
