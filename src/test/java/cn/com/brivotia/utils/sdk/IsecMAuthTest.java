package cn.com.brivotia.utils.sdk;

import static cn.com.brivotia.utils.sdk.IsecDef.*;
import static cn.com.brivotia.utils.sdk.IsecMAuth.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import cn.com.brivotia.utils.TestSupport;

public class IsecMAuthTest {

	/** Starts the stand-in server over dir, as README says, with the TLS options given. */
	static Process server(File dir, int port, String... tls) throws Exception {
		return TestSupport.startUntil("ready", ("python3 stubs/mauth_server.py " + port + " app secret " + dir + " "
				+ String.join(" ", tls)).trim().split(" "));
	}

	/** A context for user alice with PIN 1234 on the server at port. */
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
		assertEquals(ISEC_ERR_USER_NOT_EXIST, mAuth.checkUserState());
		assertNotNull(mAuth.registerUser("id-1"));
		assertEquals(ISEC_ERR_DEVICE_NOT_EXIST, mAuth.checkDeviceState());
		assertEquals(0, mAuth.registerDevice("00:11:22:33:44:55") + mAuth.checkUserState() + mAuth.checkDeviceState());
		assertEquals(ISEC_ERR_CERT_NOT_EXIST, mAuth.checkCertState());
		assertEquals(0, mAuth.downloadCert("work", "7", "1", "555", "sig") + mAuth.checkCertState());
		return mAuth;
	}

	@Test
	public void enrolSignSealAndEncryptOverTls() throws Exception {
		assertEquals(0, IsecGlobal.init(null, true));
		File dir = TestSupport.tempDir();
		String cert = TestSupport.certificate(dir, "localhost", false);
		int port = TestSupport.freePort();
		Process server = server(dir, port, cert, cert.replace(".crt", ".key"));
		try {
			IsecSSLConfig ssl = new IsecSSLConfig();
			ssl.caFile = cert;
			IsecMAuth mAuth = enrol(dir, port, ssl);
			byte[] data = "data".getBytes();
			for (int type = SIGN_TYPE_RAW; type <= SIGN_TYPE_ATTACH; type++) {
				String signed = mAuth.sign(type, "SHA256", data);
				assertTrue(mAuth.verify(type, data, signed));
				assertFalse(mAuth.verify(type, "other".getBytes(), signed));
			}
			String sealed = mAuth.pkcs7EnvelopeEncrypt("text", true, ENVELOPE_ALG_SM4_CBC, "SHA256".getBytes(), 128, null);
			assertArrayEquals("text".getBytes(), mAuth.pkcs7EnvelopeDecrypt(sealed, true, mAuth.exportCert(true)));
			String iv = "0123456789abcdef", id = mAuth.updateKeyId(mAuth.getKeyId("k"));
			byte[] encrypted = mAuth.encrypt(id, IsecCryptoCipherConfig.ALG_SM4, IsecCryptoCipherConfig.MODE_CBC, iv, null, data);
			assertArrayEquals(data, mAuth.decrypt(mAuth.getKeyId("k"), IsecCryptoCipherConfig.ALG_SM4,
					IsecCryptoCipherConfig.MODE_CBC, iv, null, encrypted));
			IsecMAuth wrongPin = context(dir, port, "4321", ssl);
			assertNull(wrongPin.sign(SIGN_TYPE_RAW, "SHA256", data));
			assertEquals(ISEC_ERR_PIN_INCORRECT, wrongPin.errCode);
		} finally {
			server.destroy();
		}
	}
}
