/*
 * Plain holder of symmetric cipher settings; alg, mode and padding take the constants below, where
 * 0 means none.
 */
package cn.com.brivotia.utils.sdk;

/**
 * 对称加密算法配置
 */
public class IsecCryptoCipherConfig {
	
	public static final int ALG_NONE = 0;
	public static final int ALG_SM4 = 1;
	
	public static final int MODE_NONE = 0;
	public static final int MODE_ECB = 1;
	public static final int MODE_CBC = 2;
	
	public static final int PADDING_NONE = 0;
	public static final int PADDING_PKCS7 = 1;

	public int alg;
	public int mode;
	public int padding;
	public byte[] key;
	public byte[] iv;
}
