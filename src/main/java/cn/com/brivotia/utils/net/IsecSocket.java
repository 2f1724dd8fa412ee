package cn.com.brivotia.utils.net;

/**
 * 底层套接字
 */
public class IsecSocket {

	/**
	 * 被信号中断调用
	 */
	public static final int SOCKET_EINTR = 0x80000004;
	/**
	 * 系统资源不足或没有数据(socket * non-blocking)
	 */
	public static final int SOCKET_EAGAIN = 0x8000000b;

	/**
	 * -1 means no handle. No Java code in this class assigns fd, so only native code sets it.
	 */
	private int fd = -1;

	public int errCode;
	public String errMsg;

	/**
	 * Closes the native socket when the object is collected. This can run after an explicit
	 * close(), so closeNative may be called twice.
	 */
	@Override
	protected void finalize() {
		this.closeNative();
	}

	/**
	 * 连接地址
	 * 
	 * @param address
	 * @param port
	 * @return 0:成功,<0:失败
	 */
	public int configureAddress(String address, int port) {
		return configureAddressNative(address, port);
	}

	/**
	 * socket是否阻塞
	 * 
	 * @param block
	 * @return 0:成功,<0:失败
	 */
	public int configureBlocking(boolean block) {
		return configureBlockingNative(block);
	}

	/**
	 * socket是否有效
	 * 
	 * @return true:有效
	 */
	public boolean checkValid() {
		return checkValidNative();
	}

	/**
	 * 关闭socket
	 * 
	 * @return 0:成功,<0:失败
	 */
	public int close() {
		return closeNative();
	}

	/**
	 * 发送数据
	 * 
	 * @param data
	 * @return >0字节数,<0:失败
	 */
	public int write(byte[] data) {
		return writeNative(data);
	}

	/**
	 * 接收数据
	 * 
	 * @param length
	 * @return null:失败
	 */
	public byte[] read(int length) {
		return readNative(length);
	}

	/**
	 * 注册SelectKey，内部使用
	 * 
	 * @param selector
	 * @param event
	 * @return
	 */
	public IsecSelectKey register(IsecSelector selector, int event) {
		// A key is built only when the native side reports the socket valid.
		if (checkValid() == false) {
			return null;
		}

		IsecSelectKey key = new IsecSelectKey();
		key.setSocket(this.fd);
		key.setEvent(event);
		// The key is new, so add never meets a duplicate. Null here means the selector refused a
		// negative handle.
		if (selector.addSelectKey(key) == false) {
			return null;
		}
		return key;
	}

	private native int configureAddressNative(String address, int port);

	private native int configureBlockingNative(boolean block);

	private native boolean checkValidNative();

	private native int closeNative();

	private native int writeNative(byte[] data);

	private native byte[] readNative(int length);
}
