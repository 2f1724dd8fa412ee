package cn.com.brivotia.utils;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The openssl command, temporary files and local peers that the tests share.
 */
public final class TestSupport {

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Runs a command with input on its standard input; its standard output, after checking it exits 0. */
	public static byte[] run(byte[] input, String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		OutputStream in = p.getOutputStream();
		if (input != null) {
			in.write(input);
		}
		in.close();
		byte[] out = readAll(p.getInputStream());
		assertEquals(String.join(" ", command), 0, p.waitFor());
		return out;
	}

	public static File tempDir() throws IOException {
		File dir = Files.createTempDirectory("isec").toFile();
		dir.deleteOnExit();
		return dir;
	}

	public static File write(File dir, String name, byte[] data) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	public static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** Makes dir/name.key and the self-signed certificate dir/name.crt (PEM) for CN=name, RSA or SM2. */
	public static File certificate(File dir, String name, boolean sm2) throws Exception {
		File key = new File(dir, name + ".key"), cert = new File(dir, name + ".crt");
		run(null, "openssl", "genpkey", "-algorithm", sm2 ? "SM2" : "RSA", "-out", key.getPath());
		run(null, "openssl", "req", "-x509", "-new", "-key", key.getPath(), "-subj", "/CN=" + name, "-days", "10",
				"-out", cert.getPath());
		return cert;
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Starts a process and waits until a line of its output contains ready. */
	public static Process startUntil(String ready, String... command) throws IOException {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = r.readLine()) != null && !line.contains(ready);) {
		}
		return p;
	}

	/** openssl s_server on 127.0.0.1 with cert (and its .key beside it), extra options after. */
	public static Process tlsServer(int port, File cert, String... extra) throws IOException {
		String[] base = { "openssl", "s_server", "-accept", "127.0.0.1:" + port, "-cert", cert.getPath(), "-key",
				cert.getPath().replace(".crt", ".key"), "-ign_eof" };
		String[] command = new String[base.length + extra.length];
		System.arraycopy(base, 0, command, 0, base.length);
		System.arraycopy(extra, 0, command, base.length, extra.length);
		return startUntil("ACCEPT", command);
	}
}
