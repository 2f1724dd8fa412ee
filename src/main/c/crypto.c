/* IsecCrypto natives: Base64, digests, HMAC, SM4, public-key encryption and PKCS#7 envelopes, on OpenSSL. */
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/pkcs7.h>
#include <openssl/rsa.h>
#include "isec.h"

#define HASH_ALG_SM3 1

char *b64enc(const u8 *p, int n) {
	char *s = malloc(4 * ((n + 2) / 3) + 1);
	EVP_EncodeBlock((u8 *)s, p, n);
	return s;
}

/* Standard Base64 with padding and no line breaks, decoded with a NUL after it; NULL when s is not such text. */
u8 *b64dec(const char *s, int *n) {
	size_t len = strlen(s), k = strspn(s, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
	size_t pad = len - k;
	u8 *p = len % 4 || pad > 2 || strspn(s + k, "=") != pad ? NULL : malloc(len / 4 * 3 + 1);
	if (p)
		p[*n = EVP_DecodeBlock(p, (const u8 *)s, len) - pad] = 0;
	return p;
}

char *der_b64(const void *obj, i2d_of_void *i2d) {
	u8 *der = NULL;
	int n = i2d(obj, &der);
	char *s = n > 0 ? b64enc(der, n) : NULL;
	OPENSSL_free(der);
	return s;
}

/* A digest by IsecDef.HASH_ALG_*, or an HMAC with it under key when key is not NULL. */
static EVP_MD_CTX *md_start(int alg, const u8 *key, int klen, int *err) {
	const EVP_MD *(*mds[])(void) = {EVP_sm3, EVP_md5, EVP_sha1, EVP_sha256, EVP_sha384, EVP_sha512};
	const EVP_MD *md = alg >= 1 && alg <= 6 ? mds[alg - 1]() : NULL;
	EVP_MD_CTX *c = md ? EVP_MD_CTX_new() : NULL;
	EVP_PKEY *k = md && key ? EVP_PKEY_new_raw_private_key(EVP_PKEY_HMAC, NULL, key, klen) : NULL;
	*err = !md ? ISEC_ERR_NOT_SUPPORT
			: (key ? EVP_DigestSignInit(c, NULL, md, NULL, k) : EVP_DigestInit_ex(c, md, NULL)) == 1 ? ISEC_ERR_NONE
			: ISEC_ERR_HASH_FAIL;
	EVP_PKEY_free(k);
	if (*err) {
		EVP_MD_CTX_free(c);
		c = NULL;
	}
	return c;
}

/* Writes the digest or HMAC and frees c; 1 on success. */
static int md_finish(EVP_MD_CTX *c, u8 *out, unsigned int *outl) {
	size_t n = EVP_MAX_MD_SIZE;
	int hmac = EVP_MD_CTX_get_pkey_ctx(c) != NULL, ok = hmac ? EVP_DigestSignFinal(c, out, &n) : EVP_DigestFinal_ex(c, out, outl);
	if (hmac)
		*outl = n;
	EVP_MD_CTX_free(c);
	return ok == 1;
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) for an SM2 SubjectPublicKeyInfo; 1 on success. */
static int sm2_z(const u8 *der, int n, const u8 *id, int idlen, u8 *z) {
	EVP_PKEY *k = d2i_PUBKEY(NULL, &der, n);
	char curve[16] = "";
	u8 pub[65], v[2 + 128] = {idlen * 8 >> 8, idlen * 8};
	size_t pl = 0;
	int ok = k && EVP_PKEY_get_utf8_string_param(k, OSSL_PKEY_PARAM_GROUP_NAME, curve, sizeof(curve), NULL)
			&& !strcmp(curve, "SM2") && EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, pub, 65, &pl);
	EVP_PKEY_free(k);
	EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
	BIGNUM *bn[4] = {BN_new(), BN_new(), BN_new(), BN_new()};
	EC_GROUP_get_curve(g, NULL, bn[0], bn[1], NULL);
	EC_POINT_get_affine_coordinates(g, EC_GROUP_get0_generator(g), bn[2], bn[3], NULL);
	for (int i = 0; i < 4; i++) {
		BN_bn2binpad(bn[i], v + 2 + 32 * i, 32);
		BN_free(bn[i]);
	}
	EC_GROUP_free(g);
	EVP_MD_CTX *c = EVP_MD_CTX_new();
	ok = ok && pl == 65 && EVP_DigestInit_ex(c, EVP_sm3(), NULL) && EVP_DigestUpdate(c, v, 2)
			&& EVP_DigestUpdate(c, id, idlen) && EVP_DigestUpdate(c, v + 2, 128) && EVP_DigestUpdate(c, pub + 1, 64)
			&& EVP_DigestFinal_ex(c, z, NULL);
	EVP_MD_CTX_free(c);
	return ok;
}

/* A digest; with SM3 and an SM2 public key as identity, Z of that key and id comes first. */
static EVP_MD_CTX *hash_start(JNIEnv *env, int alg, jbyteArray identity, jbyteArray id, int *err) {
	int il, dl;
	u8 *ident = alg == HASH_ALG_SM3 ? jbytes(env, identity, &il) : NULL, *d = jbytes(env, id, &dl), z[32];
	EVP_MD_CTX *c = ident && !sm2_z(ident, il, d ? d : (u8 *)"1234567812345678", d ? dl : 16, z) ? NULL
			: md_start(alg, NULL, 0, err);
	if (c && ident)
		EVP_DigestUpdate(c, z, 32);
	else if (ident)
		*err = ISEC_ERR_PARAMS;
	free(ident);
	free(d);
	return c;
}

static EVP_MD_CTX *hmac_start(JNIEnv *env, int alg, jbyteArray key, int *err) {
	int kl;
	u8 *k = jbytes(env, key, &kl);
	EVP_MD_CTX *c = md_start(alg, k ? k : (u8 *)"", kl, err);
	free(k);
	return c;
}

/* Feeds data to c and gives the result; NULL with errCode when c is NULL (*err) or fails. */
static jbyteArray md_once(JNIEnv *env, jobject self, EVP_MD_CTX *c, int *err, jbyteArray data) {
	int n;
	unsigned int m;
	u8 *p = c ? jbytes(env, data, &n) : NULL, out[EVP_MAX_MD_SIZE];
	int ok = c && EVP_DigestUpdate(c, p, n) == 1;
	ok = c && md_finish(c, out, &m) && ok;
	free(p);
	if (!ok)
		FAIL(c ? ISEC_ERR_HASH_FAIL : *err);
	return ok ? newbytes(env, out, m) : NULL;
}

/* Keeps c, a digest (md) or cipher state, in the field name in place of the one there. */
static jint set_state(JNIEnv *env, jobject self, const char *name, void *c, int md, int *err) {
	void *old = GET_HANDLE(void, self, name);
	if (!c)
		return FAIL(*err);
	if (md)
		EVP_MD_CTX_free(old);
	else
		EVP_CIPHER_CTX_free(old);
	SET_HANDLE(self, name, c);
	return ISEC_ERR_NONE;
}

static jint md_update(JNIEnv *env, jobject self, const char *name, jbyteArray data) {
	EVP_MD_CTX *c = GET_HANDLE(EVP_MD_CTX, self, name);
	int n;
	u8 *p = c ? jbytes(env, data, &n) : NULL;
	int ok = c && EVP_DigestUpdate(c, p, n) == 1;
	free(p);
	return ok ? ISEC_ERR_NONE : FAIL(c ? ISEC_ERR_HASH_FAIL : ISEC_ERR_CONTEXT);
}

static jbyteArray md_final(JNIEnv *env, jobject self, const char *name) {
	EVP_MD_CTX *c = GET_HANDLE(EVP_MD_CTX, self, name);
	int err = ISEC_ERR_CONTEXT;
	SET_HANDLE(self, name, NULL);
	return md_once(env, self, c, &err, NULL);
}

NATIVE(jstring, sdk_IsecCrypto, base64EncodeNative, jbyteArray data) {
	int n;
	u8 *p = jbytes(env, data, &n);
	char *s = b64enc(p, n);
	free(p);
	return take_string(env, s);
}

NATIVE(jbyteArray, sdk_IsecCrypto, base64DecodeNative, jstring value) {
	char *s = jstr(env, value);
	int n;
	u8 *p = s ? b64dec(s, &n) : NULL;
	jbyteArray r = p ? newbytes(env, p, n) : NULL;
	if (!p)
		FAIL(ISEC_ERR_DECODE_FAIL);
	free(s);
	free(p);
	return r;
}

NATIVE(jbyteArray, sdk_IsecCrypto, hashNative, jint alg, jbyteArray identity, jbyteArray data, jbyteArray id) {
	int err;
	return md_once(env, self, hash_start(env, alg, identity, id, &err), &err, data);
}

NATIVE(jint, sdk_IsecCrypto, hashInitNative, jint alg, jbyteArray identity, jbyteArray id) {
	int err;
	return set_state(env, self, "digestContext", hash_start(env, alg, identity, id, &err), 1, &err);
}

NATIVE(jint, sdk_IsecCrypto, hashUpdateNative, jbyteArray data) {
	return md_update(env, self, "digestContext", data);
}

NATIVE(jbyteArray, sdk_IsecCrypto, hashFinalNative) {
	return md_final(env, self, "digestContext");
}

NATIVE(jbyteArray, sdk_IsecCrypto, hmacNative, jint alg, jbyteArray key, jbyteArray data) {
	int err;
	return md_once(env, self, hmac_start(env, alg, key, &err), &err, data);
}

NATIVE(jint, sdk_IsecCrypto, hmacInitNative, jint alg, jbyteArray key) {
	int err;
	return set_state(env, self, "hmacContext", hmac_start(env, alg, key, &err), 1, &err);
}

NATIVE(jint, sdk_IsecCrypto, hmacUpdateNative, jbyteArray data) {
	return md_update(env, self, "hmacContext", data);
}

NATIVE(jbyteArray, sdk_IsecCrypto, hmacFinalNative) {
	return md_final(env, self, "hmacContext");
}

/* IsecCryptoCipherConfig's SM4 in ECB or CBC mode; padding 1 is PKCS#7, 0 none. */
EVP_CIPHER_CTX *cipher_start(int enc, int alg, int mode, int padding, const u8 *key, int klen, const u8 *iv,
		int ivl, int *err) {
	const EVP_CIPHER *ci = alg != 1 ? NULL : mode == 1 ? EVP_sm4_ecb() : mode == 2 ? EVP_sm4_cbc() : NULL;
	*err = !ci || padding < 0 || padding > 1 ? ISEC_ERR_NOT_SUPPORT
			: klen != 16 || (mode == 2 && ivl != 16) ? ISEC_ERR_PARAMS : ISEC_ERR_NONE;
	EVP_CIPHER_CTX *c = *err ? NULL : EVP_CIPHER_CTX_new();
	if (c) {
		EVP_CipherInit_ex(c, ci, NULL, key, iv, enc);
		EVP_CIPHER_CTX_set_padding(c, padding);
	}
	return c;
}

/* The output of one update, and of the final step after it when fin (which frees c); NULL with *err. */
u8 *cipher_step(EVP_CIPHER_CTX *c, const u8 *in, int n, int fin, int *outl, int *err) {
	u8 *out = malloc(n + 32);
	int m = 0, ok = EVP_CipherUpdate(c, out, outl, in, n) == 1 && (!fin || EVP_CipherFinal_ex(c, out + *outl, &m) == 1);
	*outl += m;
	*err = EVP_CIPHER_CTX_is_encrypting(c) ? ISEC_ERR_ENCRYPT_FAIL : ISEC_ERR_DECRYPT_FAIL;
	if (fin)
		EVP_CIPHER_CTX_free(c);
	if (!ok) {
		free(out);
		out = NULL;
	}
	return out;
}

static EVP_CIPHER_CTX *cipher_from(JNIEnv *env, jobject cfg, int enc, int *err) {
	int kl, il;
	u8 *k = cfg ? GET_BYTES(cfg, "key", &kl) : NULL, *iv = cfg ? GET_BYTES(cfg, "iv", &il) : NULL;
	EVP_CIPHER_CTX *c = cfg ? cipher_start(enc, GET_INT(cfg, "alg"), GET_INT(cfg, "mode"), GET_INT(cfg, "padding"), k,
			kl, iv, il, err) : NULL;
	if (!cfg)
		*err = ISEC_ERR_PARAMS;
	free(k);
	free(iv);
	return c;
}

/* Runs data through c as cipher_step does; NULL with errCode when c is NULL (*err) or fails. */
static jbyteArray cipher_run(JNIEnv *env, jobject self, EVP_CIPHER_CTX *c, jbyteArray data, int fin, int *err) {
	int n, m;
	u8 *in = c ? jbytes(env, data, &n) : NULL, *out = c ? cipher_step(c, in, n, fin, &m, err) : NULL;
	jbyteArray r = out ? newbytes(env, out, m) : NULL;
	if (!out)
		FAIL(*err);
	free(in);
	free(out);
	return r;
}

static jbyteArray cipher_field(JNIEnv *env, jobject self, const char *name, jbyteArray data, int fin) {
	EVP_CIPHER_CTX *c = GET_HANDLE(EVP_CIPHER_CTX, self, name);
	int err = ISEC_ERR_CONTEXT;
	if (fin)
		SET_HANDLE(self, name, NULL);
	return cipher_run(env, self, c, data, fin, &err);
}

NATIVE(jbyteArray, sdk_IsecCrypto, encryptNative, jobject cfg, jbyteArray data) {
	int err;
	return cipher_run(env, self, cipher_from(env, cfg, 1, &err), data, 1, &err);
}

NATIVE(jint, sdk_IsecCrypto, encryptInitNative, jobject cfg) {
	int err;
	return set_state(env, self, "encryptContext", cipher_from(env, cfg, 1, &err), 0, &err);
}

NATIVE(jbyteArray, sdk_IsecCrypto, encryptUpdateNative, jbyteArray data) {
	return cipher_field(env, self, "encryptContext", data, 0);
}

NATIVE(jbyteArray, sdk_IsecCrypto, encryptFinalNative) {
	return cipher_field(env, self, "encryptContext", NULL, 1);
}

NATIVE(jbyteArray, sdk_IsecCrypto, decryptNative, jobject cfg, jbyteArray data) {
	int err;
	return cipher_run(env, self, cipher_from(env, cfg, 0, &err), data, 1, &err);
}

NATIVE(jint, sdk_IsecCrypto, decryptInitNative, jobject cfg) {
	int err;
	return set_state(env, self, "decryptContext", cipher_from(env, cfg, 0, &err), 0, &err);
}

NATIVE(jbyteArray, sdk_IsecCrypto, decryptUpdateNative, jbyteArray data) {
	return cipher_field(env, self, "decryptContext", data, 0);
}

NATIVE(jbyteArray, sdk_IsecCrypto, decryptFinalNative) {
	return cipher_field(env, self, "decryptContext", NULL, 1);
}

/* An X.509 certificate from DER, or from Base64 of DER (p NUL-terminated). */
X509 *load_cert(const u8 *p, int n) {
	const u8 *q = p;
	X509 *x = p ? d2i_X509(NULL, &q, n) : NULL;
	u8 *der = x || !p ? NULL : b64dec((const char *)p, &n);
	if ((q = der))
		x = d2i_X509(NULL, &q, n);
	free(der);
	return x;
}

/* DER SM2 ciphertext (x, y, C3, C2) to 04||x||y then C3||C2, or C2||C3 when !c1c3c2; the raw length or 0. */
static int sm2_raw(const u8 *der, int n, int c1c3c2, u8 *out) {
	STACK_OF(ASN1_TYPE) *s = d2i_ASN1_SEQUENCE_ANY(NULL, &der, n);
	int len = s && sk_ASN1_TYPE_num(s) == 4 ? 65 : 0;
	for (int i = 0; i < 4 && len; i++) {
		ASN1_STRING *v = sk_ASN1_TYPE_value(s, i < 2 || c1c3c2 ? i : 5 - i)->value.asn1_string;
		BIGNUM *b = i < 2 ? ASN1_INTEGER_to_BN(v, NULL) : NULL;
		if (b)
			BN_bn2binpad(b, out + 1 + 32 * i, 32);
		else
			memcpy(out + len, ASN1_STRING_get0_data(v), ASN1_STRING_length(v));
		len += b ? 0 : ASN1_STRING_length(v);
		BN_free(b);
	}
	out[0] = 4;
	sk_ASN1_TYPE_pop_free(s, ASN1_TYPE_free);
	return len;
}

NATIVE(jbyteArray, sdk_IsecCrypto, publicEncryptNative, jobject cfg, jbyteArray data) {
	int cl = 0, kl = 0, n, sm2 = cfg && GET_BOOL(cfg, "useSM2");
	u8 *cert = cfg ? GET_BYTES(cfg, "cert", &cl) : NULL, *pub = cfg ? GET_BYTES(cfg, "publicKey", &kl) : NULL,
			*in = jbytes(env, data, &n), *out = NULL;
	const u8 *p = pub;
	X509 *x = load_cert(cert, cl);
	EVP_PKEY *k = cert ? X509_get_pubkey(x) : pub ? d2i_PUBKEY(NULL, &p, kl) : NULL;
	EVP_PKEY_CTX *pc = k && EVP_PKEY_is_a(k, sm2 ? "SM2" : "RSA") ? EVP_PKEY_CTX_new(k, NULL) : NULL;
	size_t ol = 0;
	int padding = cfg && GET_BOOL(cfg, "rsaPadding") ? RSA_PKCS1_PADDING : RSA_NO_PADDING;
	if (pc && EVP_PKEY_encrypt_init(pc) == 1 && (sm2 || EVP_PKEY_CTX_set_rsa_padding(pc, padding) == 1)
			&& EVP_PKEY_encrypt(pc, NULL, &ol, in, n) == 1 && (out = malloc(ol))
			&& EVP_PKEY_encrypt(pc, out, &ol, in, n) == 1) {
		if (sm2 && !GET_BOOL(cfg, "sm2Asn1"))
			ol = sm2_raw(out, ol, GET_BOOL(cfg, "sm2C1C3C2"), out);
	} else
		ol = 0;
	jbyteArray r = ol ? newbytes(env, out, ol) : NULL;
	if (!r)
		FAIL(pc ? ISEC_ERR_ENCRYPT_FAIL : ISEC_ERR_PARAMS);
	X509_free(x);
	EVP_PKEY_free(k);
	EVP_PKEY_CTX_free(pc);
	free(cert);
	free(pub);
	free(in);
	free(out);
	return r;
}

/* Base64 of the DER PKCS#7 enveloped-data of data for cert's key, content cipher by IsecDef.ENVELOPE_ALG_*. */
char *envelope_seal(X509 *cert, int alg, int bits, const u8 *data, int n, int *err) {
	const EVP_CIPHER *ci = alg == 1 ? (bits == 40 ? EVP_rc2_40_cbc() : bits == 64 ? EVP_rc2_64_cbc()
			: bits == 128 ? EVP_rc2_cbc() : NULL) : alg == 2 ? (bits == 40 ? EVP_rc4_40() : bits == 128 ? EVP_rc4() : NULL)
			: alg == 3 ? EVP_des_cbc() : alg == 4 ? EVP_des_ede3_cbc() : alg == 5 ? EVP_aes_256_ecb()
			: alg == 6 ? EVP_aes_256_cbc() : alg == 7 ? EVP_sm4_ecb() : alg == 8 ? EVP_sm4_cbc() : NULL;
	STACK_OF(X509) *certs = sk_X509_new_null();
	BIO *in = BIO_new_mem_buf(data ? data : (const u8 *)"", n);
	PKCS7 *p7 = ci && cert && sk_X509_push(certs, cert) ? PKCS7_encrypt(certs, in, ci, PKCS7_BINARY) : NULL;
	char *r = p7 ? der_b64(p7, (i2d_of_void *)i2d_PKCS7) : NULL;
	*err = !ci ? ISEC_ERR_NOT_SUPPORT : !cert ? ISEC_ERR_PARAMS : r ? ISEC_ERR_NONE : ISEC_ERR_ENCRYPT_FAIL;
	PKCS7_free(p7);
	BIO_free(in);
	sk_X509_free(certs);
	return r;
}

NATIVE(jstring, sdk_IsecCrypto, envelopeEncryptNative, jbyteArray b64cert, jint alg, jint bits, jbyteArray data) {
	int cl, n, err;
	u8 *c = jbytes(env, b64cert, &cl), *in = jbytes(env, data, &n);
	X509 *x = load_cert(c, cl);
	char *s = envelope_seal(x, alg, bits, in, n, &err);
	if (!s)
		FAIL(err);
	X509_free(x);
	free(c);
	free(in);
	return take_string(env, s);
}
