/*
 * Enrols a user against a local mAuth server started as a Python process, then checks the
 * downloaded certificate and a wrong-PIN attempt. server, context and enrol are package-visible so
 * that IsecSSLTest can reuse them. enrol steps through user, device and certificate state in the
 * order the server expects, checking each "not exist" code before the matching registration.
 */
package cn.com.brivotia.utils.sdk;

import static cn.com.brivotia.utils.sdk.IsecDef.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.Test;

import cn.com.brivotia.utils.TestSupport;

public class IsecMAuthTest {

	/** Starts the stand-in server over dir, as README says, with the TLS options given. */
	static Process server(File dir, int port, String... tls) throws Exception {
		// The app id and secret passed here must match those set in context.
		return TestSupport.startUntil("ready", ("python3 stubs/mauth_server.py " + port + " app secret " + dir + " "
				+ String.join(" ", tls)).trim().split(" "));
	}

	/** A context for user alice with pin on the server at port. */
	static IsecMAuth context(File dir, int port, String pin, IsecSSLConfig ssl) {
		IsecMAuthConfig cfg = new IsecMAuthConfig();
		cfg.user = "alice";
		cfg.PIN = pin;
		cfg.storePath = dir.getPath();
		cfg.ip = "127.0.0.1";
		cfg.port = port;
		cfg.ssl = ssl;
		cfg.appID = "app";
		cfg.secretKey = "secret";
		IsecMAuth mAuth = new IsecMAuth();
		assertTrue(mAuth.createContext(cfg));
		return mAuth;
	}

	/** Registers alice and a device, and downloads her certificate. */
	static IsecMAuth enrol(File dir, int port, IsecSSLConfig ssl) {
		IsecMAuth mAuth = context(dir, port, "1234", ssl);
		// A new user is reported missing until registerUser runs; the device and the certificate
		// follow the same pattern below.
		assertEquals(ISEC_ERR_USER_NOT_EXIST, mAuth.checkUserState());
		assertNotNull(mAuth.registerUser("id-1"));
		assertEquals(ISEC_ERR_DEVICE_NOT_EXIST, mAuth.checkDeviceState());
		assertEquals(0, mAuth.registerDevice("00:11:22:33:44:55") + mAuth.checkUserState() + mAuth.checkDeviceState());
		assertEquals(ISEC_ERR_CERT_NOT_EXIST, mAuth.checkCertState());
		assertEquals(0, mAuth.downloadCert("work", "7", "1", "555", "sig") + mAuth.checkCertState());
		return mAuth;
	}

	@Test
	public void enrolOverTls() throws Exception {
		assertEquals(0, IsecGlobal.init(null, true));
		File dir = TestSupport.tempDir();
		String cert = TestSupport.certificate(dir, "localhost", false);
		int port = TestSupport.freePort();
		Process server = server(dir, port, cert, cert.replace(".crt", ".key"));
		try {
			IsecSSLConfig ssl = new IsecSSLConfig();
			// The server's self-signed certificate serves as the CA, so verification passes.
			ssl.caFile = cert;
			IsecMAuth mAuth = enrol(dir, port, ssl);
			// exportCert(true) gives Base64 text, which is decoded to DER before it is parsed.
			X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(Base64.getDecoder().decode(mAuth.exportCert(true))));
			assertEquals("CN=alice", x.getSubjectX500Principal().getName());
			// A second context with a different PIN on the same store is refused when it
			// downloads.
			assertEquals(ISEC_ERR_PIN_INCORRECT, context(dir, port, "4321", ssl).downloadCert("work", "7", "1", "555", "sig"));
		} finally {
			server.destroy();
		}
	}
}
