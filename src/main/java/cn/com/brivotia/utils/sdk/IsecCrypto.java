package cn.com.brivotia.utils.sdk;

/**
 * 密码
 */
public class IsecCrypto {
	
	public int errCode;
	/**
	 * Native state kept between the Init, Update and Final calls. Each is 0 until an Init runs.
	 * hmacContext has no initializer, but a long field defaults to 0 anyway.
	 */
	private long digestContext = 0;
	private long hmacContext;
	private long encryptContext = 0;
	private long decryptContext = 0;

	/**
	 * BASE64编码
	 * 
	 * @param data
	 * @return
	 */
	public String base64Encode(byte[] data) {
		return base64EncodeNative(data);
	}

	/**
	 * BASE64解码
	 * 
	 * @param value
	 * @return
	 */
	public byte[] base64Decode(String value) {
		return base64DecodeNative(value);
	}

	/**
	 * 摘要
	 * 
	 * @param algorithm
	 * @param data
	 * @param identity
	 * @param id
	 * @return
	 */
	public byte[] hash(int algorithm, byte[] data,byte[] identity, byte[] id) {
		return hashNative(algorithm, identity, data, id);
	}

	/**
	 * 摘要初始化
	 * 
	 * @param algorithm
	 * @param identity
	 * @param id
	 * @return
	 */
	public int hashInit(int algorithm, byte[] identity, byte[] id) {
		// Call hashInit first, then hashUpdate any number of times, then hashFinal, all on the
		// same instance. There is one digestContext per object, so two streaming digests at once
		// need two instances.
		return hashInitNative(algorithm, identity, id);
	}

	/**
	 * 摘要更新
	 * 
	 * @param data
	 * @return
	 */
	public int hashUpdate(byte[] data) {
		return hashUpdateNative(data);
	}

	/**
	 * 摘要最终
	 * 
	 * @return
	 */
	public byte[] hashFinal() {
		return hashFinalNative();
	}

	/**
	 * HMAC
	 * 
	 * @param algorithm
	 * @param key
	 * @param data
	 * @return
	 */
	public byte[] hmac(int algorithm, byte[] key, byte[] data) {
		return hmacNative(algorithm, key, data);
	}

	/**
	 * HMAC初始化
	 * 
	 * @param algorithm
	 * @param key
	 * @return
	 */
	public int hmacInit(int algorithm, byte[] key) {
		// Same Init, Update, Final order as hashing, using hmacContext. A one-shot hmac call needs
		// no Init.
		return hmacInitNative(algorithm, key);
	}

	/**
	 * HMAC更新
	 * 
	 * @param data
	 * @return
	 */
	public int hmacUpdate(byte[] data) {
		return hmacUpdateNative(data);
	}

	/**
	 * HMAC最终
	 * 
	 * @return
	 */
	public byte[] hmacFinal() {
		return hmacFinalNative();
	}

	/**
	 * 加密
	 * 
	 * @param cipherConfig
	 * @param data
	 * @return
	 */
	public byte[] encrypt(IsecCryptoCipherConfig cipherConfig, byte[] data) {
		return encryptNative(cipherConfig, data);
	}

	/**
	 * 加密初始化
	 * 
	 * @param cipherConfig
	 * @return
	 */
	public int encryptInit(IsecCryptoCipherConfig cipherConfig) {
		// Streaming encryption uses encryptContext and decryption uses decryptContext. One of each
		// can be open on the same instance, but not two of the same kind. The one-shot encrypt and
		// decrypt take the config directly and need no Init.
		return encryptInitNative(cipherConfig);
	}

	/**
	 * 加密更新
	 * 
	 * @param data
	 * @return
	 */
	public byte[] encryptUpdate(byte[] data) {
		// Keep every output of the Update calls and append the Final output to get the whole
		// result.
		return encryptUpdateNative(data);
	}

	/**
	 * 加密最终
	 * 
	 * @return
	 */
	public byte[] encryptFinal() {
		return encryptFinalNative();
	}

	/**
	 * 解密
	 * 
	 * @param cipherConfig
	 * @param data
	 * @return
	 */
	public byte[] decrypt(IsecCryptoCipherConfig cipherConfig, byte[] data) {
		return decryptNative(cipherConfig, data);
	}

	/**
	 * 解密初始化
	 * 
	 * @param cipherConfig
	 * @return
	 */
	public int decryptInit(IsecCryptoCipherConfig cipherConfig) {
		return decryptInitNative(cipherConfig);
	}

	/**
	 * 解密更新
	 * 
	 * @param data
	 * @return
	 */
	public byte[] decryptUpdate(byte[] data) {
		return decryptUpdateNative(data);
	}

	/**
	 * 解密最终
	 * 
	 * @return
	 */
	public byte[] decryptFinal() {
		return decryptFinalNative();
	}

	/**
	 * 公钥加密
	 * 
	 * @param asymmConfig
	 * @param data
	 * @return
	 */
	public byte[] publicEncrypt(IsecCryptoAsymmConfig asymmConfig, byte[] data) {
		// The choice of SM2 or RSA and the key source come from the fields of asymmConfig.
		return publicEncryptNative(asymmConfig, data);
	}

	/**
	 * 信封加密
	 * 
	 * @param b64cert
	 * @param algorithm
	 * @param bits
	 * @param data
	 * @return
	 */
	public String envelopeEncrypt(byte[] b64cert, int algorithm, int bits, byte[] data) {
		return envelopeEncryptNative(b64cert, algorithm, bits, data);
	}

	private native String base64EncodeNative(byte[] data);

	private native byte[] base64DecodeNative(String value);

	private native byte[] hashNative(int algorithm, byte[] identity, byte[] data, byte[] id);

	private native int hashInitNative(int algorithm, byte[] identity, byte[] id);

	private native int hashUpdateNative(byte[] data);

	private native byte[] hashFinalNative();

	private native byte[] hmacNative(int algorithm, byte[] key, byte[] data);

	private native int hmacInitNative(int algorithm, byte[] key);

	private native int hmacUpdateNative(byte[] data);

	private native byte[] hmacFinalNative();

	private native byte[] encryptNative(IsecCryptoCipherConfig cipherConfig, byte[] data);

	private native int encryptInitNative(IsecCryptoCipherConfig cipherConfig);

	private native byte[] encryptUpdateNative(byte[] data);

	private native byte[] encryptFinalNative();

	private native byte[] decryptNative(IsecCryptoCipherConfig cipherConfig, byte[] data);

	private native int decryptInitNative(IsecCryptoCipherConfig cipherConfig);

	private native byte[] decryptUpdateNative(byte[] data);

	private native byte[] decryptFinalNative();

	private native byte[] publicEncryptNative(IsecCryptoAsymmConfig asymmConfig, byte[] data);

	private native String envelopeEncryptNative(byte[] b64cert, int algorithm, int bits, byte[] data);
}
