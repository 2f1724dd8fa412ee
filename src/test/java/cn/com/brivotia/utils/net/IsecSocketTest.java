/*
 * Tests IsecSocket against a plain Java server socket on the loopback address, and IsecSelector
 * readiness reporting over such a connection. Each test uses connect to get the accepted peer end,
 * then drives the IsecSocket through writes, reads, blocking changes, close and selector
 * registration, checking return codes and errCode along the way.
 */
package cn.com.brivotia.utils.net;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.brivotia.utils.TestSupport;
import cn.com.brivotia.utils.sdk.IsecGlobal;

public class IsecSocketTest {

	private final IsecSocket socket = new IsecSocket();

	@BeforeClass
	public static void init() {
		assertEquals(0, IsecGlobal.init(null, true));
	}

	/**
	 * The connection finishes in the listen backlog, so configureAddress can return before accept
	 * is called; accept then hands back the peer end.
	 */
	private Socket connect() throws Exception {
		ServerSocket server = new ServerSocket(0);
		assertEquals(0, socket.configureAddress("127.0.0.1", server.getLocalPort()));
		return server.accept();
	}

	@Test
	public void writeReadEndOfStreamAndClose() throws Exception {
		Socket peer = connect();
		assertEquals(5, socket.write("hello".getBytes()));
		byte[] got = new byte[5];
		assertEquals(5, peer.getInputStream().read(got));
		assertEquals(0, socket.configureBlocking(false));
		// In non-blocking mode, a read with nothing pending gives null and sets errCode rather
		// than waiting.
		assertNull(socket.read(5));
		assertEquals(IsecSocket.SOCKET_EAGAIN, socket.errCode);
		assertEquals(0, socket.configureBlocking(true));
		peer.getOutputStream().write(got);
		assertArrayEquals(got, socket.read(5));
		peer.close();
		// Once the peer has closed, a read gives an empty array, not null, as the end-of-stream
		// signal.
		assertEquals(0, socket.read(5).length);
		// The sum is 0 only if a second close on an already closed socket also returns 0.
		assertEquals(0, socket.close() + socket.close());
		assertFalse(socket.checkValid());
		// The port from freePort has no listener, so the connection fails with a negative code and
		// a message.
		assertTrue(socket.configureAddress("127.0.0.1", TestSupport.freePort()) < 0);
		assertTrue(socket.errCode < 0 && socket.errMsg.length() > 0);
	}

	@Test
	public void selectorTellsWritableThenReadable() throws Exception {
		Socket peer = connect();
		IsecSelector selector = new IsecSelector();
		IsecSelectKey key = socket.register(selector, IsecSelectKey.OP_WRITE);
		assertEquals(1, selector.selectNow());
		assertTrue(key.isWritable() && selector.selectedKeys().contains(key));
		// The write key is removed first, so the selector later reports read readiness alone.
		selector.removeSelectKey(key);
		key = socket.register(selector, IsecSelectKey.OP_READ);
		// Nothing has been sent yet, so no key is ready.
		assertEquals(0, selector.selectNow());
		assertTrue(selector.selectedKeys().isEmpty());
		peer.getOutputStream().write(1);
		assertEquals(1, selector.select(5000));
		assertTrue(key.isReadable() && !key.isWritable());
	}
}
