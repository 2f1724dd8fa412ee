/*
 * Checks IsecGlobal's lifecycle: init with a log file path, the version string, the error-text
 * lookup, the log contents, and cleanup.
 */
package cn.com.brivotia.utils.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import cn.com.brivotia.utils.TestSupport;

public class IsecGlobalTest {

	@Test
	public void initLogsVersionErrorsAndCleanup() throws Exception {
		File log = new File(TestSupport.tempDir(), "sdk.log");
		// The parent directory "sdk.log.d" does not exist, so init rejects the path.
		assertEquals(IsecDef.ISEC_ERR_PARAMS, IsecGlobal.init(log + ".d/sdk.log", true));
		assertEquals(IsecDef.ISEC_ERR_NONE, IsecGlobal.init(log.getPath(), true));
		assertTrue(IsecGlobal.getVersion().contains("OpenSSL 3"));
		assertEquals("PIN incorrect", IsecGlobal.getErrorString(IsecDef.ISEC_ERR_PIN_INCORRECT));
		// A code with no known text maps to the generic message.
		assertEquals("unknown error", IsecGlobal.getErrorString(0x0A0F0F0F));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("init: SDK"));
		assertEquals(IsecDef.ISEC_ERR_NONE, IsecGlobal.cleanup());
	}
}
