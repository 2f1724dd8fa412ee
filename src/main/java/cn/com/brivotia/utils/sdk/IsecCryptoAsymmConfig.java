/*
 * Plain holder of public-key encryption options for IsecCrypto.publicEncrypt.
 */
package cn.com.brivotia.utils.sdk;

/**
 * 非对称算法配置
 */
public class IsecCryptoAsymmConfig {
	
	public boolean useSM2;
	public boolean rsaPadding;
	public boolean sm2C1C3C2;
	public boolean sm2Asn1;
	public byte[] cert;
	public byte[] publicKey;
}
