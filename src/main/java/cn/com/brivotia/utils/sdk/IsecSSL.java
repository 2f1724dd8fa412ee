package cn.com.brivotia.utils.sdk;

import cn.com.brivotia.utils.net.IsecSocket;

/**
 * SSL连接
 */
public class IsecSSL {

	public int errCode;
	/**
	 * 0 until createContext succeeds; non-zero means native code created a context.
	 */
	private long context;
	private IsecSocket socket;

	/**
	 * 创建连接上下文
	 * 
	 * @param socket
	 * @param sslConfig
	 * @return
	 */
	public boolean createContext(IsecSocket socket, IsecSSLConfig sslConfig) {
		// Creates a context with no mobile-auth binding: mAuth and userName are null.
		return this.createContext(socket, sslConfig, null, null);
	}

	/**
	 * 创建连接上下文
	 * 
	 * @param socket
	 * @param sslConfig
	 * @param mAuth
	 * @param userName
	 * @return
	 */
	public boolean createContext(IsecSocket socket, IsecSSLConfig sslConfig, IsecMAuth mAuth, String userName) {
		context = createContextNative(socket, sslConfig, mAuth, userName);
		if (context != 0) {
			// The socket is kept only on success, so getSocket returns null after a failed
			// createContext.
			this.socket = socket;
			return true;
		}
		// A failed call clears a socket stored by an earlier successful one.
		this.socket = null;
		return false;
	}

	/**
	 * 销毁连接上下文
	 */
	public void destroyContext() {
		destroyContextNative();
	}

	/**
	 * 连接
	 * 
	 * @return
	 */
	public int connect() {
		return connectNative();
	}

	/**
	 * 关闭连接
	 * 
	 * @return
	 */
	public int shutdown() {
		return shutdownNative();
	}

	/**
	 * 发送数据
	 * 
	 * @param data
	 * @return
	 */
	public int write(byte[] data) {
		return writeNative(data);
	}

	/**
	 * 接收数据
	 * 
	 * @param length
	 * @return
	 */
	public byte[] read(int length) {
		return readNative(length);
	}

	/**
	 * TCP是否有数据
	 * 
	 * @return
	 */
	public int pending() {
		return pendingNative();
	}

	/**
	 * 获取底层套接字对象
	 * 
	 * @return the socket
	 */
	public IsecSocket getSocket() {
		return this.socket;
	}

	private native long createContextNative(IsecSocket socket, IsecSSLConfig sslConfig, IsecMAuth mAuth,
			String userName);

	private native void destroyContextNative();

	private native int connectNative();

	private native int shutdownNative();

	private native int writeNative(byte[] data);

	private native byte[] readNative(int length);

	private native int pendingNative();
}
