/*
 * Checks IsecCrypto's Base64, digests, HMAC, SM4, public-key encryption and envelopes, using known
 * outputs or cross-checking against openssl. Setup makes an RSA and an SM2 key pair with
 * self-signed certificates in one temporary directory, shared by all tests. Failing calls are
 * expected to return null or an error code and to leave the matching code in errCode. Streaming
 * init, update and final sequences must produce the same bytes as the one-shot calls.
 */
package cn.com.brivotia.utils.sdk;

import static cn.com.brivotia.utils.TestSupport.*;
import static cn.com.brivotia.utils.sdk.IsecCryptoCipherConfig.*;
import static cn.com.brivotia.utils.sdk.IsecDef.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class IsecCryptoTest {

	/**
	 * The expected SHA-256 digest of "abc", used for both the one-shot and the streaming results.
	 */
	private static final String SHA256_ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
	private static File dir;
	private static String rsa, sm2;
	private final IsecCrypto crypto = new IsecCrypto();
	private final byte[] data = "twenty-one bytes long".getBytes();

	@BeforeClass
	public static void init() throws Exception {
		assertEquals(0, IsecGlobal.init(null, true));
		rsa = certificate(dir = tempDir(), "rsa", false);
		sm2 = certificate(dir, "sm2", true);
	}

	private void assertFails(int code, Object result) {
		assertNull(result);
		assertEquals(code, crypto.errCode);
	}

	/**
	 * The sign argument 1 reads the bytes as unsigned, and the width keeps leading zero bytes; for
	 * example {0x00, 0x0f} prints as "000f" rather than "f".
	 */
	private static String hex(byte[] data) {
		return String.format("%0" + 2 * data.length + "x", new BigInteger(1, data));
	}

	@Test
	public void base64() {
		assertEquals("aGVsbG8=", crypto.base64Encode("hello".getBytes()));
		assertArrayEquals("hello".getBytes(), crypto.base64Decode("aGVsbG8="));
		assertFails(ISEC_ERR_DECODE_FAIL, crypto.base64Decode("aGV=bG8="));
	}

	@Test
	public void digestsAndHmac() {
		byte[] abc = "abc".getBytes(), key = "key".getBytes(), fox = "The quick brown fox jumps over the lazy dog".getBytes();
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				hex(crypto.hash(HASH_ALG_SM3, abc, null, null)));
		assertEquals(SHA256_ABC, hex(crypto.hash(HASH_ALG_SHA256, abc, null, null)));
		// Feeding "a" and then "bc" must give the same digest as hashing "abc" in one call.
		assertEquals(0, crypto.hashInit(HASH_ALG_SHA256, null, null) + crypto.hashUpdate("a".getBytes())
				+ crypto.hashUpdate("bc".getBytes()));
		assertEquals(SHA256_ABC, hex(crypto.hashFinal()));
		String mac = "f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8";
		assertEquals(mac, hex(crypto.hmac(HASH_ALG_SHA256, key, fox)));
		assertEquals(0, crypto.hmacInit(HASH_ALG_SHA256, key) + crypto.hmacUpdate(fox));
		assertEquals(mac, hex(crypto.hmacFinal()));
		// hashFinal has ended the hash context, so a further update has no context to use.
		assertEquals(ISEC_ERR_CONTEXT, crypto.hashUpdate(abc));
		assertFails(ISEC_ERR_CONTEXT, crypto.hmacFinal());
		assertFails(ISEC_ERR_NOT_SUPPORT, crypto.hash(7, abc, null, null));
		// A public key without an identity is rejected as bad parameters.
		assertFails(ISEC_ERR_PARAMS, crypto.hash(HASH_ALG_SM3, abc, abc, null));
	}

	@Test
	public void sm3WithIdentityIsWhatAnSm2SignatureCovers() throws Exception {
		String key = sm2.replace(".crt", ".key"), sig = dir + "/sig";
		byte[] pub = run("openssl", "pkey", "-in", key, "-pubout", "-outform", "DER");
		// The SM3 digest with the public key and identity "alice" is signed raw; verifying over
		// the original data with distid alice succeeds only if openssl computes the same digest.
		String digest = write(dir, "digest", crypto.hash(HASH_ALG_SM3, data, pub, "alice".getBytes()));
		run("openssl", "pkeyutl", "-sign", "-inkey", key, "-in", digest, "-out", sig);
		run("openssl", "pkeyutl", "-verify", "-rawin", "-digest", "sm3", "-pkeyopt", "distid:alice", "-inkey", key,
				"-in", write(dir, "data", data), "-sigfile", sig);
	}

	@Test
	public void sm4() throws Exception {
		IsecCryptoCipherConfig cfg = new IsecCryptoCipherConfig();
		cfg.alg = ALG_SM4;
		cfg.mode = MODE_ECB;
		// The leading hex digit is 0, so the high bit is clear and toByteArray gives exactly 16
		// bytes with no extra sign byte.
		cfg.key = new BigInteger("0123456789abcdeffedcba9876543210", 16).toByteArray();
		assertEquals("681edf34d206965e86b3e94f536e4246", hex(crypto.encrypt(cfg, cfg.key)));
		// This single encrypted zero block is reused at the CBC decrypt check below.
		byte[] zeros = crypto.encrypt(cfg, new byte[16]);
		// The 21 bytes are not a whole number of 16-byte blocks, and no padding has been set yet.
		assertFails(ISEC_ERR_ENCRYPT_FAIL, crypto.encrypt(cfg, data));
		cfg.mode = MODE_CBC;
		cfg.padding = PADDING_PKCS7;
		cfg.iv = new byte[16];
		// PKCS7 pads 21 bytes up to 32; the streaming run below splits the input 5 plus 16 and
		// must give the same ciphertext.
		byte[] once = crypto.encrypt(cfg, data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, crypto.encryptInit(cfg));
		out.write(crypto.encryptUpdate(Arrays.copyOf(data, 5)));
		out.write(crypto.encryptUpdate(Arrays.copyOfRange(data, 5, data.length)));
		out.write(crypto.encryptFinal());
		assertArrayEquals(once, out.toByteArray());
		assertArrayEquals(data, crypto.decrypt(cfg, once));
		// With a zero IV, CBC turns this block back into sixteen zero bytes, and a final byte of 0
		// is not valid PKCS7 padding.
		assertFails(ISEC_ERR_DECRYPT_FAIL, crypto.decrypt(cfg, zeros));
		// No decryptInit has been called, so there is no context.
		assertFails(ISEC_ERR_CONTEXT, crypto.decryptUpdate(once));
		// A mode value that is not one of the named modes.
		cfg.mode = 3;
		assertEquals(ISEC_ERR_NOT_SUPPORT, crypto.encryptInit(cfg));
		cfg.mode = MODE_ECB;
		cfg.key = new byte[15];
		assertFails(ISEC_ERR_PARAMS, crypto.encrypt(cfg, data));
	}

	/**
	 * Writes the tag, one length byte and the value, which is valid DER only for values shorter
	 * than 128 bytes.
	 */
	private static byte[] tlv(int tag, byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part);
		}
		byte[] value = out.toByteArray();
		out.reset();
		out.write(tag);
		out.write(value.length);
		out.write(value);
		return out.toByteArray();
	}

	private byte[] decrypt(String cert, byte[] sealed) throws Exception {
		return run("openssl", "pkeyutl", "-decrypt", "-inkey", cert.replace(".crt", ".key"), "-in",
				write(dir, "sealed", sealed));
	}

	@Test
	public void publicEncryptDecryptsWithOpenssl() throws Exception {
		IsecCryptoAsymmConfig cfg = new IsecCryptoAsymmConfig();
		cfg.useSM2 = cfg.sm2Asn1 = true;
		cfg.publicKey = run("openssl", "pkey", "-in", sm2.replace(".crt", ".key"), "-pubout", "-outform", "DER");
		assertArrayEquals(data, decrypt(sm2, crypto.publicEncrypt(cfg, data)));
		cfg.sm2Asn1 = false;
		// Raw output is one leading byte, X in 32 bytes, Y in 32, the 21 ciphertext bytes, then
		// the 32-byte C3, which is 118 bytes in all.
		byte[] raw = crypto.publicEncrypt(cfg, data), c3 = Arrays.copyOfRange(raw, 86, 118);
		// toByteArray prepends a zero byte when the high bit is set, as a DER INTEGER needs.
		byte[] x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)).toByteArray();
		byte[] y = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65)).toByteArray();
		// The DER form openssl reads orders the parts X, Y, C3, then the ciphertext.
		assertArrayEquals(data, decrypt(sm2, tlv(0x30, tlv(2, x), tlv(2, y), tlv(4, c3), tlv(4, Arrays.copyOfRange(raw, 65, 86)))));
		cfg = new IsecCryptoAsymmConfig();
		cfg.rsaPadding = true;
		// RSA takes a DER certificate instead of a bare public key.
		cfg.cert = run("openssl", "x509", "-in", rsa, "-outform", "DER");
		assertArrayEquals(data, decrypt(rsa, crypto.publicEncrypt(cfg, data)));
		cfg.useSM2 = true;
		// SM2 is requested but only an RSA certificate is set.
		assertFails(ISEC_ERR_PARAMS, crypto.publicEncrypt(cfg, data));
	}

	@Test
	public void envelopeOpensWithOpenssl() throws Exception {
		byte[] cert = run("openssl", "x509", "-in", rsa, "-outform", "DER");
		// Each pair is an envelope algorithm and its key length in bits.
		for (int[] cipher : new int[][] { { ENVELOPE_ALG_SM4_CBC, 128 }, { ENVELOPE_ALG_RC2, 40 } }) {
			String sealed = crypto.envelopeEncrypt(crypto.base64Encode(cert).getBytes(), cipher[0], cipher[1], data);
			// The sealed result is Base64 and is decoded to DER before openssl reads it; the
			// legacy provider is needed for RC2.
			assertArrayEquals(data, run("openssl", "cms", "-decrypt", "-inform", "DER", "-in", write(dir, "envelope",
					crypto.base64Decode(sealed)), "-inkey", rsa.replace(".crt", ".key"), "-provider", "legacy", "-provider", "default"));
		}
		assertFails(ISEC_ERR_NOT_SUPPORT, crypto.envelopeEncrypt(cert, ENVELOPE_ALG_NONE, 0, data));
		cert = run("openssl", "x509", "-in", sm2, "-outform", "DER");
		// An SM2 certificate cannot receive an envelope, even with a supported cipher.
		assertFails(ISEC_ERR_ENCRYPT_FAIL, crypto.envelopeEncrypt(cert, ENVELOPE_ALG_AES256_CBC, 0, data));
	}
}
