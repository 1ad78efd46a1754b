/*
 * Lazily builds, under the class lock, one pooled Apache HttpClient with fixed timeouts and its
 * own https socket factory, and hands that instance to every caller until shutdown() closes it.
 * The nested factory connects a plain socket, wraps it in a TLS socket from the platform default
 * and handshakes before returning.
 */
package com.belbefen.android.api.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The one HttpClient the app shares between threads for uploads and downloads. It follows the
 * JVM's proxy and TLS settings (http.proxyHost, https.proxyHost, javax.net.ssl.*); after
 * shutdown() the next getHttpClient() builds a new one. https goes through the platform's default
 * SSLSocketFactory, since the framework carries older copies of httpclient's own TLS classes.
 */
public class HttpClientFactory {

	/**
	 * Applied both to connecting and to waiting for data on an open socket.
	 */
	private static final int TIMEOUT_MS = 30 * 1000;

	/**
	 * Read and written only inside the synchronized methods, so a build and a shutdown never
	 * interleave.
	 */
	private static CloseableHttpClient sHttpClient;

	public static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", new TlsSocketFactory())
					.build();
			PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(registry);
			// At most 20 open connections overall and 5 to any one host; further requests wait for
			// a free connection.
			connections.setMaxTotal(20);
			connections.setDefaultMaxPerRoute(5);
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(TIMEOUT_MS)
					.setSocketTimeout(TIMEOUT_MS)
					.build();
			sHttpClient = HttpClientBuilder.create()
					.useSystemProperties()
					.setConnectionManager(connections)
					.setDefaultRequestConfig(config)
					.build();
		}
		return sHttpClient;
	}

	public static synchronized void shutdown() {
		if (sHttpClient != null) {
			try {
				sHttpClient.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Clearing the field makes the next getHttpClient() build a fresh client even when
			// close threw.
			sHttpClient = null;
		}
	}

	/** TLS over a plain connection or a proxy tunnel, checking the server's name. */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			// The host name, not the resolved address, is passed so the TLS layer checks the
			// certificate against it.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
				throws IOException {
			// autoClose true makes closing the TLS socket close the underlying plain socket too.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			// HTTPS endpoint identification makes the handshake reject a certificate that does not
			// match the host name.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			// Handshaking here surfaces TLS failures while connecting instead of on the first
			// write.
			ssl.startHandshake();
			return ssl;
		}
	}
}
