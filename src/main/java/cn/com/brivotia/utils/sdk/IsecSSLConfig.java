/*
 * Plain SSL settings holder for IsecSSL.createContext. Each protocol constant is a distinct bit
 * from 0x02 to 0x40, so TLS1_1 | TLS1_2 gives 0x60 without overlap.
 */
package cn.com.brivotia.utils.sdk;

/**
 * SSL连接配置
 */
public class IsecSSLConfig {

	public static final int PROTOCOL_NONE = 0x00000000;
	public static final int PROTOCOL_GMTLS1_1 = 0x00000002;
	public static final int PROTOCOL_SSLv2 = 0x00000004;
	public static final int PROTOCOL_SSLv3 = 0x00000008;
	public static final int PROTOCOL_TLS1 = 0x00000010;
	public static final int PROTOCOL_TLS1_1 = 0x00000020;
	public static final int PROTOCOL_TLS1_2 = 0x00000040;

	public int protocol;
	public int timeoutMS;
	public boolean noVerify;
	public String caPath;
	public String caFile;
}
