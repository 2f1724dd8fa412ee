/*
 * Groups integer codes used across the SDK: error codes, SSL error states, envelope cipher choices
 * and hash algorithm choices. Each error code carries 0x0A in its top byte. The next byte names
 * the area: 0x00 general, 0x01 PIN, 0x02 user, 0x03 device, 0x04 key pair, 0x05 certificate, 0x06
 * crypto operations. The low 16 bits count within that area.
 */
package cn.com.brivotia.utils.sdk;

/**
 * 错误码等定义
 */
public class IsecDef {

	/**
	 * Zero means no error; the general codes that follow run from 1 to 0x0C in the low bits.
	 */
	public static final int ISEC_ERR_NONE = 0x00000000;
	public static final int ISEC_ERR_FAIL = 0x0A000001;
	public static final int ISEC_ERR_AGAIN = 0x0A000002;
	public static final int ISEC_ERR_BUSY = 0x0A000003;
	public static final int ISEC_ERR_UNKNOWN = 0x0A000004;
	public static final int ISEC_ERR_INTERNAL = 0x0A000005;
	public static final int ISEC_ERR_NOT_SUPPORT = 0x0A000006;
	public static final int ISEC_ERR_PARAMS = 0x0A000007;
	public static final int ISEC_ERR_MEMORY = 0x0A000008;
	public static final int ISEC_ERR_BUFFER_TOO_SMALL = 0x0A000009;
	public static final int ISEC_ERR_NETWORK_REQUEST = 0x0A00000A;
	public static final int ISEC_ERR_NETWORK_RESPONSE = 0x0A00000B;
	public static final int ISEC_ERR_CONTEXT = 0x0A00000C;

	/**
	 * PIN area 0x01, whose first entry starts at low value 1.
	 */
	public static final int ISEC_ERR_PIN_INCORRECT = 0x0A010001;

	/**
	 * The user and device areas start at low value 0, so each code equals its bare area value,
	 * e.g. 0x0A020000.
	 */
	public static final int ISEC_ERR_USER_NOT_EXIST = 0x0A020000;
	public static final int ISEC_ERR_DEVICE_NOT_EXIST = 0x0A030000;

	/**
	 * Key pair area 0x04, counted from 0.
	 */
	public static final int ISEC_ERR_KEYPAIR_NOT_EXIST = 0x0A040000;
	public static final int ISEC_ERR_KEYPAIR_GENERATE = 0x0A040001;
	public static final int ISEC_ERR_KEYPAIR_NOT_MATCH = 0x0A040002;
	public static final int ISEC_ERR_KEY_ID_NOT_EXIST = 0x0A040003;

	/**
	 * Certificate area 0x05, counted from 0 to 5.
	 */
	public static final int ISEC_ERR_CERT_NOT_EXIST = 0x0A050000;
	public static final int ISEC_ERR_CERT_NOT_MATCH = 0x0A050001;
	public static final int ISEC_ERR_CERT_NOT_YET_VALID = 0x0A050002;
	public static final int ISEC_ERR_CERT_EXPIRED = 0x0A050003;
	public static final int ISEC_ERR_CERT_FREEZE = 0x0A050004;
	public static final int ISEC_ERR_CERT_REVOKE = 0x0A050005;

	/**
	 * Crypto operation area 0x06, from hash failure (0) through verify failure (7).
	 */
	public static final int ISEC_ERR_HASH_FAIL = 0x0A060000;
	public static final int ISEC_ERR_HMAC_FAIL = 0x0A060001;
	public static final int ISEC_ERR_ENCODE_FAIL = 0x0A060002;
	public static final int ISEC_ERR_DECODE_FAIL = 0x0A060003;
	public static final int ISEC_ERR_ENCRYPT_FAIL = 0x0A060004;
	public static final int ISEC_ERR_DECRYPT_FAIL = 0x0A060005;
	public static final int ISEC_ERR_SIGN_FAIL = 0x0A060006;
	public static final int ISEC_ERR_VERIFY_FAIL = 0x0A060007;

	/**
	 * SSL states are small sequential values without the 0x0A prefix, and 0 is shared with
	 * ISEC_ERR_NONE, so a caller must know which family a code came from.
	 */
	public static final int SSL_ERROR_NONE = 0x00000000;
	public static final int SSL_ERROR_SSL = 0x00000001;
	public static final int SSL_ERROR_WANT_READ = 0x00000002;
	public static final int SSL_ERROR_WANT_WRITE = 0x00000003;
	public static final int SSL_ERROR_WANT_X509_LOOKUP = 0x00000004;
	public static final int SSL_ERROR_SYSCALL = 0x00000005;
	public static final int SSL_ERROR_ZERO_RETURN = 0x00000006;
	public static final int SSL_ERROR_WANT_CONNECT = 0x00000007;

	/**
	 * Envelope ciphers are numbered 0 to 8, with 0 for none.
	 */
	public static final int ENVELOPE_ALG_NONE = 0x00000000;
	public static final int ENVELOPE_ALG_RC2 = 0x00000001;
	public static final int ENVELOPE_ALG_RC4 = 0x00000002;
	public static final int ENVELOPE_ALG_DES = 0x00000003;
	public static final int ENVELOPE_ALG_3DES = 0x00000004;
	public static final int ENVELOPE_ALG_AES256_ECB = 0x00000005;
	public static final int ENVELOPE_ALG_AES256_CBC = 0x00000006;
	public static final int ENVELOPE_ALG_SM4_ECB = 0x00000007;
	public static final int ENVELOPE_ALG_SM4_CBC = 0x00000008;

	/**
	 * Hash algorithms start at 1; there is no zero-valued entry in this group.
	 */
	public static final int HASH_ALG_SM3 = 0x00000001;
	public static final int HASH_ALG_MD5 = 0x00000002;
	public static final int HASH_ALG_SHA1 = 0x00000003;
	public static final int HASH_ALG_SHA256 = 0x00000004;
	public static final int HASH_ALG_SHA384 = 0x00000005;
	public static final int HASH_ALG_SHA512 = 0x00000006;
}
