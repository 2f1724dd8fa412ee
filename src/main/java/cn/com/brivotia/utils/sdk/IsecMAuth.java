package cn.com.brivotia.utils.sdk;

/**
 * 移动认证
 */
public class IsecMAuth {

	/**
	 * Ordinal values from 0 to 3, not flags.
	 */
	public static final int SIGN_TYPE_NONE = 0;
	public static final int SIGN_TYPE_RAW = 1;
	public static final int SIGN_TYPE_DETACH = 2;
	public static final int SIGN_TYPE_ATTACH = 3;

	public int errCode;
	/**
	 * Holds the handle from createContext, where 0 means none. The other native methods take no
	 * handle argument, so they act on this instance after a successful createContext.
	 */
	private long context = 0;
	private IsecMAuthConfig isecMAuthConfig;

	/**
	 * 创建移动认证上下文
	 * 
	 * @param mAuthConfig
	 * @return
	 */
	public boolean createContext(IsecMAuthConfig mAuthConfig) {
		// Succeeds only when native code returns a non-zero handle.
		context = createContextNative(mAuthConfig);
		if (context != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 销毁移动认证上下文
	 */
	public void destroyContext() {
		destroyContextNative();
	}

	/**
	 * 检查用户状态
	 * 
	 * @return
	 */
	public int checkUserState() {
		return checkUserStateNative();
	}

	/**
	 * 获取注册用户请求数据
	 * 
	 * @param identity
	 * @return 注册用户请求数据
	 */
	public String registerUser(String identity) {
		return registerUserNative(identity);
	}

	/**
	 * 检查设备状态
	 * 
	 * @return
	 */
	public int checkDeviceState() {
		return checkDeviceStateNative();
	}

	/**
	 * 注册设备
	 * 
	 * @param sid
	 * @return
	 */
	public int registerDevice(String sid) {
		// sid is passed to the native parameter declared as macAddr.
		return registerDeviceNative(sid);
	}

	/**
	 * 检查证书状态
	 * 
	 * @return
	 */
	public int checkCertState() {
		return checkCertStateNative();
	}

	/**
	 * 下载证书
	 * 
	 * @param workName
	 * @param deviceNumber
	 * @param stateLevel
	 * @param phoneNO
	 * @param signature
	 * @return
	 */
	public int downloadCert(String workName, String deviceNumber, String stateLevel, String phoneNO, String signature) {
		return downloadCertNative(workName, deviceNumber, stateLevel, phoneNO, signature);
	}

	/**
	 * 获取证书
	 * 
	 * @param isEncoded
	 * @return 证书数据
	 */
	public String exportCert(boolean isEncoded) {
		return exportCertNative(isEncoded);
	}

	/**
	 * 签名
	 * 
	 * @param targetType
	 * @param signAlgorithm
	 * @param dataToSign
	 * @return
	 */
	public String sign(int targetType, String signAlgorithm, byte[] dataToSign) {
		return signNative(targetType, signAlgorithm, dataToSign);
	}

	/**
	 * 验签
	 * 
	 * @param targetType
	 * @param dataToVerify
	 * @param signedData
	 * @return true:验证成功 false:验证失败
	 */
	public boolean verify(int targetType, byte[] dataToVerify, String signedData) {
		return verifyNative(targetType, dataToVerify, signedData);
	}

	/**
	 * 信封加密
	 * 
	 * @param dataToEncrypt
	 * @param isSign
	 * @param cipherAlgorithm
	 * @param signAlgorithm
	 * @param cipherLength
	 * @param randomCert
	 * @return
	 */
	public String pkcs7EnvelopeEncrypt(String dataToEncrypt, boolean isSign, int cipherAlgorithm, byte[] signAlgorithm,
			int cipherLength, byte[] randomCert) {
		// Here signAlgorithm and randomCert are byte arrays, while sign takes signAlgorithm as a
		// String.
		return pkcs7EnvelopeEncryptNative(dataToEncrypt, isSign, cipherAlgorithm, signAlgorithm, cipherLength,
				randomCert);
	}

	/**
	 * 信封解密
	 * 
	 * @param envelopeData
	 * @param isDecrypt
	 * @param randomCert
	 * @return
	 */
	public byte[] pkcs7EnvelopeDecrypt(String envelopeData, boolean isDecrypt, String randomCert) {
		// Here randomCert is a String, unlike the byte array taken by pkcs7EnvelopeEncrypt.
		return pkcs7EnvelopeDecryptNative(envelopeData, isDecrypt, randomCert);
	}

	/**
	 * 获取keyId
	 * 
	 * @param keyName
	 * @return
	 */
	public String getKeyId(String keyName) {
		return getKeyIdNative(keyName);
	}

	/**
	 * 克隆keyId
	 * 
	 * @param originalKey
	 * @return
	 */
	public String updateKeyId(String originalKey) {
		return updateKeyIdNative(originalKey);
	}

	/**
	 * 对称加密
	 * 
	 * @param id
	 * @param cypherType
	 * @param mode
	 * @param iv
	 * @param ad
	 * @param dataToEncrypt
	 * @return
	 */
	public byte[] encrypt(String id, int cypherType, int mode, String iv, String ad, byte[] dataToEncrypt) {
		// iv and ad are passed as Strings, not byte arrays. encrypt, decrypt and hmac all identify
		// the key by id.
		return encryptNative(id, cypherType, mode, iv, ad, dataToEncrypt);
	}

	/**
	 * 对称解密
	 * 
	 * @param id
	 * @param cypherType
	 * @param mode
	 * @param iv
	 * @param ad
	 * @param dataToDecrypt
	 * @return
	 */
	public byte[] decrypt(String id, int cypherType, int mode, String iv, String ad, byte[] dataToDecrypt) {
		return decryptNative(id, cypherType, mode, iv, ad, dataToDecrypt);
	}

	/**
	 * HMAC计算
	 * 
	 * @param id
	 * @param cypherType
	 * @param iv
	 * @param ad
	 * @param dataToEncrypt
	 * @return
	 */
	public byte[] hmac(String id, int cypherType, String iv, String ad, byte[] dataToEncrypt) {
		return hmacNative(id, cypherType, iv, ad, dataToEncrypt);
	}

	private native long createContextNative(IsecMAuthConfig mAuthConfig);

	private native void destroyContextNative();

	private native int checkUserStateNative();

	private native String registerUserNative(String identity);

	private native int checkDeviceStateNative();

	private native int registerDeviceNative(String macAddr);

	private native int checkCertStateNative();

	private native int downloadCertNative(String workName, String deviceNumber, String stateLevel, String phoneNO,
			String signature);

	private native String exportCertNative(boolean isEncoded);

	private native String signNative(int targetType, String signAlgorithm, byte[] dataToSign);

	private native boolean verifyNative(int targetType, byte[] dataToVerify, String signedData);

	private native String pkcs7EnvelopeEncryptNative(String dataToEncrypt, boolean isSign, int cipherAlgorithm,
			byte[] signAlgorithm, int cipherLength, byte[] randomCert);

	private native byte[] pkcs7EnvelopeDecryptNative(String envelopeData, boolean isDecrypt, String randomCert);

	private native String getKeyIdNative(String keyName);

	private native String updateKeyIdNative(String originalKey);

	private native byte[] encryptNative(String id, int cypherType, int mode, String iv, String ad, byte[] dataToEncrypt);

	private native byte[] decryptNative(String id, int cypherType, int mode, String iv, String ad, byte[] dataToDecrypt);

	private native byte[] hmacNative(String id, int cypherType, String iv, String ad, byte[] dataToEncrypt);
}
