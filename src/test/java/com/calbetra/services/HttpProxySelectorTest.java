/*
 * Checks that a HttpProxySelector built for localhost and port 3128 routes an https address
 * through an HTTP proxy on that port, and answers NO_PROXY both for a localhost address and for an
 * ftp address.
 */
package com.calbetra.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class HttpProxySelectorTest {

  private final HttpProxySelector selector = new HttpProxySelector("localhost", 3128, null);

  @Test
  void webTrafficGoesThroughTheProxyExceptLocalHosts() {
    final Proxy proxy = selector.select(URI.create("https://repository.example.org/products")).get(0);

    assertEquals(Proxy.Type.HTTP, proxy.type());
    assertEquals(3128, ((InetSocketAddress) proxy.address()).getPort());
    assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("http://localhost:8080/")));
    assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("ftp://files.example.org/")));
  }
}
