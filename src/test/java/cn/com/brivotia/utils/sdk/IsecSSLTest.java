/*
 * Tests IsecSSL client handshakes against openssl s_server peers that answer each line reversed.
 * Setup starts one server that accepts any protocol version and one limited to TLS 1.3, both using
 * the localhost certificate, and stops them after all tests. connect wraps a freshly connected
 * IsecSocket, and exchange performs the handshake, a reversed-line round trip and an orderly
 * shutdown. Tests change the config fields before each connect.
 */
package cn.com.brivotia.utils.sdk;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.brivotia.utils.TestSupport;
import cn.com.brivotia.utils.net.IsecSocket;

public class IsecSSLTest {

	private static String cert, other;
	private static int port, tls13Port;
	private static Process server, tls13Server;
	/**
	 * JUnit makes a new instance for each test, so each test starts from a default config.
	 */
	private final IsecSSLConfig config = new IsecSSLConfig();

	@BeforeClass
	public static void init() throws Exception {
		assertEquals(0, IsecGlobal.init(null, true));
		File dir = TestSupport.tempDir();
		cert = TestSupport.certificate(dir, "localhost", false);
		other = TestSupport.certificate(dir, "other", false);
		server = TestSupport.tlsServer(port = TestSupport.freePort(), cert);
		tls13Server = TestSupport.tlsServer(tls13Port = TestSupport.freePort(), cert, "-tls1_3");
	}

	@AfterClass
	public static void stop() {
		server.destroy();
		tls13Server.destroy();
	}

	/** A TLS context over a new connection to 127.0.0.1:port, with mAuth's client certificate when given. */
	static IsecSSL connect(int port, IsecSSLConfig config, IsecMAuth mAuth) {
		IsecSocket socket = new IsecSocket();
		assertEquals(0, socket.configureAddress("127.0.0.1", port));
		IsecSSL ssl = new IsecSSL();
		// The socket is connected before the TLS context is created over it.
		assertTrue(ssl.createContext(socket, config, mAuth, null));
		return ssl;
	}

	/** Handshakes, and checks that the peer answers a line reversed. */
	static void exchange(IsecSSL ssl) {
		assertEquals(IsecDef.SSL_ERROR_NONE, ssl.connect());
		assertEquals(6, ssl.write("hello\n".getBytes()));
		assertEquals("olleh\n", new String(ssl.read(100)));
		// Shutdown comes before destroyContext, and the socket is closed only after the context is
		// destroyed.
		assertEquals(0, ssl.shutdown());
		ssl.destroyContext();
		ssl.getSocket().close();
	}

	@Test
	public void handshakeWriteRead() {
		config.noVerify = true;
		exchange(connect(port, config, null));
		config.noVerify = false;
		// The server's self-signed certificate is its own CA, so verification now passes.
		config.caFile = cert;
		exchange(connect(port, config, null));
	}

	@Test
	public void failures() {
		// A different self-signed certificate as CA makes verification fail during the handshake.
		config.caFile = other;
		IsecSSL ssl = connect(port, config, null);
		assertEquals(IsecDef.SSL_ERROR_SSL, ssl.connect());
		assertEquals(IsecDef.ISEC_ERR_VERIFY_FAIL, ssl.errCode);
		config.noVerify = true;
		config.protocol = IsecSSLConfig.PROTOCOL_TLS1_2;
		// A TLS 1.2 client cannot complete a handshake with the TLS 1.3-only server.
		assertNotEquals(IsecDef.SSL_ERROR_NONE, connect(tls13Port, config, null).connect());
		config.protocol = IsecSSLConfig.PROTOCOL_GMTLS1_1;
		// The existing socket is reused; this protocol is rejected when the context is created.
		assertFalse(ssl.createContext(ssl.getSocket(), config));
		assertEquals(IsecDef.ISEC_ERR_NOT_SUPPORT, ssl.errCode);
	}

	@Test
	public void clientCertificateFromMAuth() throws Exception {
		File dir = TestSupport.tempDir();
		int mAuthPort = TestSupport.freePort(), tlsPort = TestSupport.freePort();
		Process mAuthServer = IsecMAuthTest.server(dir, mAuthPort);
		// The server requires a client certificate and checks it against ca.crt in the directory
		// given to the mAuth server.
		Process tls = TestSupport.tlsServer(tlsPort, cert, "-Verify 1 -CAfile " + dir + "/ca.crt");
		try {
			config.noVerify = true;
			exchange(connect(tlsPort, config, IsecMAuthTest.enrol(dir, mAuthPort, null)));
		} finally {
			mAuthServer.destroy();
			tls.destroy();
		}
	}
}
