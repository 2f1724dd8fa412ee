/*
 * Gives the tests shared helpers for running openssl and other external commands, making temporary
 * directories and files, and starting local peers. run gives a command's output and checks its
 * exit code. certificate uses run and names its files so that the key sits beside the certificate,
 * which tlsServer relies on. startUntil blocks until a started process prints a marker line, so
 * callers connect only after the peer is listening.
 */
package cn.com.brivotia.utils;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The openssl command, temporary files and local peers that the tests share. */
public final class TestSupport {

	/** Runs a command; its standard output, after checking that it exits 0. */
	public static byte[] run(String... command) throws Exception {
		// Standard error goes to the test's own console, so openssl failures stay visible while
		// only standard output is captured.
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is read to end of stream before waitFor, so a child that fills the pipe cannot
		// block while the parent waits.
		for (int b; (b = p.getInputStream().read()) >= 0;) {
			out.write(b);
		}
		assertEquals(String.join(" ", command), 0, p.waitFor());
		return out.toByteArray();
	}

	public static File tempDir() throws IOException {
		return Files.createTempDirectory("isec").toFile();
	}

	public static String write(File dir, String name, byte[] data) throws IOException {
		return Files.write(new File(dir, name).toPath(), data).toString();
	}

	/** Makes dir/name.key and its self-signed certificate dir/name.crt for CN=name, RSA or SM2; the .crt path. */
	public static String certificate(File dir, String name, boolean sm2) throws Exception {
		String key = dir + "/" + name + ".key";
		// The key file is written first because the req step signs the certificate with it.
		run("openssl", "genpkey", "-algorithm", sm2 ? "SM2" : "RSA", "-out", key);
		run("openssl", "req", "-x509", "-key", key, "-subj", "/CN=" + name, "-out", dir + "/" + name + ".crt");
		return dir + "/" + name + ".crt";
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** Starts a command and waits until a line of its output contains ready. */
	public static Process startUntil(String ready, String... command) throws IOException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// The loop also ends when output ends without the marker, and the process is returned all
		// the same.
		for (String line = ""; line != null && !line.contains(ready); line = r.readLine()) {
		}
		return p;
	}

	/** openssl s_server on 127.0.0.1 with cert (its key beside it), answering each line reversed. */
	public static Process tlsServer(int port, String cert, String... options) throws IOException {
		// The command is split on single spaces, so an options string such as "-Verify 1 -CAfile
		// path" becomes separate arguments; trim drops the trailing space when no options are
		// given.
		return startUntil("ACCEPT", ("openssl s_server -rev -accept 127.0.0.1:" + port + " -cert " + cert + " -key "
				+ cert.replace(".crt", ".key") + " " + String.join(" ", options)).trim().split(" "));
	}
}
