/* IsecCrypto natives, and the Base64, digest, cipher, certificate and envelope helpers IsecMAuth shares. */
#include <stdint.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/pkcs7.h>
#include <openssl/rsa.h>
#include "isec.h"

#define B64_CHARS "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
#define SM3 1

char *b64enc(const u8 *p, int n) {
	char *s = malloc(4 * ((n + 2) / 3) + 1);
	EVP_EncodeBlock((u8 *)s, p, n);
	return s;
}

/* Standard Base64 with padding and no line breaks; NULL when s is not such text. */
u8 *b64dec(const char *s, int *n) {
	size_t len = strlen(s), k = strspn(s, B64_CHARS), pad = len - k;
	if (len % 4 || pad > 2 || strspn(s + k, "=") != pad)
		return NULL;
	u8 *p = malloc(len / 4 * 3 + 1);
	*n = EVP_DecodeBlock(p, (const u8 *)s, len) - pad;
	return p;
}

char *der_b64(const void *obj, i2d_of_void *i2d) {
	u8 *der = NULL;
	int n = i2d(obj, &der);
	char *s = n > 0 ? b64enc(der, n) : NULL;
	OPENSSL_free(der);
	return s;
}

const EVP_MD *md_of(int alg) {
	switch (alg) {
	case SM3: return EVP_sm3();
	case 2: return EVP_md5();
	case 3: return EVP_sha1();
	case 4: return EVP_sha256();
	case 5: return EVP_sha384();
	case 6: return EVP_sha512();
	}
	return NULL;
}

/* A digest of alg, or an HMAC with it when key is not NULL. */
EVP_MD_CTX *md_start(int alg, const u8 *key, int klen, int *err) {
	const EVP_MD *md = md_of(alg);
	EVP_MD_CTX *c = EVP_MD_CTX_new();
	EVP_PKEY *k = NULL;
	*err = md ? ISEC_ERR_NONE : ISEC_ERR_NOT_SUPPORT;
	if (md && key) {
		k = EVP_PKEY_new_raw_private_key(EVP_PKEY_HMAC, NULL, key, klen);
		if (!k || EVP_DigestSignInit(c, NULL, md, NULL, k) != 1)
			*err = ISEC_ERR_HASH_FAIL;
	} else if (md && EVP_DigestInit_ex(c, md, NULL) != 1)
		*err = ISEC_ERR_HASH_FAIL;
	EVP_PKEY_free(k);
	if (*err) {
		EVP_MD_CTX_free(c);
		return NULL;
	}
	return c;
}

/* Writes the digest or HMAC and frees c; 1 on success. */
int md_finish(EVP_MD_CTX *c, u8 *out, unsigned int *outl) {
	size_t n = EVP_MAX_MD_SIZE;
	int ok;
	if (EVP_MD_CTX_get_pkey_ctx(c)) {
		ok = EVP_DigestSignFinal(c, out, &n);
		*outl = n;
	} else
		ok = EVP_DigestFinal_ex(c, out, outl);
	EVP_MD_CTX_free(c);
	return ok == 1;
}

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) for an SM2 SubjectPublicKeyInfo; 1 on success. */
static int sm2_z(const u8 *der, int n, const u8 *id, int idlen, u8 *z) {
	const u8 *p = der;
	EVP_PKEY *k = d2i_PUBKEY(NULL, &p, n);
	char curve[16] = "";
	u8 pub[65], v[2 + 128];
	size_t pl = 0;
	int ok = k && EVP_PKEY_get_utf8_string_param(k, OSSL_PKEY_PARAM_GROUP_NAME, curve, sizeof(curve), NULL)
			&& !strcmp(curve, "SM2") && EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, pub,
					sizeof(pub), &pl) && pl == 65;
	EVP_PKEY_free(k);
	if (!ok)
		return 0;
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
	unsigned int zl;
	v[0] = (idlen * 8) >> 8;
	v[1] = (idlen * 8) & 0xFF;
	ok = EVP_DigestInit_ex(c, EVP_sm3(), NULL) && EVP_DigestUpdate(c, v, 2) && EVP_DigestUpdate(c, id, idlen)
			&& EVP_DigestUpdate(c, v + 2, 128) && EVP_DigestUpdate(c, pub + 1, 64) && EVP_DigestFinal_ex(c, z, &zl);
	EVP_MD_CTX_free(c);
	return ok;
}

/* A digest of alg; with SM3 and an identity, Z of that key and id comes first. */
static EVP_MD_CTX *hash_start(JNIEnv *env, int alg, jbyteArray identity, jbyteArray id, int *err) {
	int il, dl;
	u8 *ident = jbytes(env, identity, &il), *d = jbytes(env, id, &dl), z[32];
	EVP_MD_CTX *c = NULL;
	if (alg == SM3 && ident && !sm2_z(ident, il, d ? d : (u8 *)"1234567812345678", d ? dl : 16, z))
		*err = ISEC_ERR_PARAMS;
	else if ((c = md_start(alg, NULL, 0, err)) && alg == SM3 && ident)
		EVP_DigestUpdate(c, z, 32);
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

static jbyteArray md_once(JNIEnv *env, jobject self, EVP_MD_CTX *c, int err, jbyteArray data) {
	if (!c) {
		FAIL(err);
		return NULL;
	}
	int n;
	unsigned int m;
	u8 *p = jbytes(env, data, &n), out[EVP_MAX_MD_SIZE];
	int ok = EVP_DigestUpdate(c, p, n) == 1;
	free(p);
	if (!md_finish(c, out, &m) || !ok) {
		FAIL(ISEC_ERR_HASH_FAIL);
		return NULL;
	}
	return newbytes(env, out, m);
}

static jint md_init_field(JNIEnv *env, jobject self, const char *name, EVP_MD_CTX *c, int err) {
	if (!c)
		return FAIL(err);
	EVP_MD_CTX_free((EVP_MD_CTX *)(intptr_t)getlong(env, self, name));
	setlong(env, self, name, (jlong)(intptr_t)c);
	return ISEC_ERR_NONE;
}

static jint md_update_field(JNIEnv *env, jobject self, const char *name, jbyteArray data) {
	EVP_MD_CTX *c = (EVP_MD_CTX *)(intptr_t)getlong(env, self, name);
	if (!c)
		return FAIL(ISEC_ERR_CONTEXT);
	int n;
	u8 *p = jbytes(env, data, &n);
	int ok = EVP_DigestUpdate(c, p, n) == 1;
	free(p);
	return ok ? ISEC_ERR_NONE : FAIL(ISEC_ERR_HASH_FAIL);
}

static jbyteArray md_final_field(JNIEnv *env, jobject self, const char *name) {
	EVP_MD_CTX *c = (EVP_MD_CTX *)(intptr_t)getlong(env, self, name);
	if (!c) {
		FAIL(ISEC_ERR_CONTEXT);
		return NULL;
	}
	setlong(env, self, name, 0);
	return md_once(env, self, c, ISEC_ERR_NONE, NULL);
}

JNIEXPORT jstring SDK(IsecCrypto, base64EncodeNative)(JNIEnv *env, jobject self, jbyteArray data) {
	int n;
	u8 *p = jbytes(env, data, &n);
	char *s = b64enc(p, n);
	jstring r = (*env)->NewStringUTF(env, s);
	free(p);
	free(s);
	return r;
}

JNIEXPORT jbyteArray SDK(IsecCrypto, base64DecodeNative)(JNIEnv *env, jobject self, jstring value) {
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

JNIEXPORT jbyteArray SDK(IsecCrypto, hashNative)(JNIEnv *env, jobject self, jint alg, jbyteArray identity,
		jbyteArray data, jbyteArray id) {
	int err;
	EVP_MD_CTX *c = hash_start(env, alg, identity, id, &err);
	return md_once(env, self, c, err, data);
}

JNIEXPORT jint SDK(IsecCrypto, hashInitNative)(JNIEnv *env, jobject self, jint alg, jbyteArray identity,
		jbyteArray id) {
	int err;
	EVP_MD_CTX *c = hash_start(env, alg, identity, id, &err);
	return md_init_field(env, self, "digestContext", c, err);
}

JNIEXPORT jint SDK(IsecCrypto, hashUpdateNative)(JNIEnv *env, jobject self, jbyteArray data) {
	return md_update_field(env, self, "digestContext", data);
}

JNIEXPORT jbyteArray SDK(IsecCrypto, hashFinalNative)(JNIEnv *env, jobject self) {
	return md_final_field(env, self, "digestContext");
}

JNIEXPORT jbyteArray SDK(IsecCrypto, hmacNative)(JNIEnv *env, jobject self, jint alg, jbyteArray key,
		jbyteArray data) {
	int err;
	EVP_MD_CTX *c = hmac_start(env, alg, key, &err);
	return md_once(env, self, c, err, data);
}

JNIEXPORT jint SDK(IsecCrypto, hmacInitNative)(JNIEnv *env, jobject self, jint alg, jbyteArray key) {
	int err;
	EVP_MD_CTX *c = hmac_start(env, alg, key, &err);
	return md_init_field(env, self, "hmacContext", c, err);
}

JNIEXPORT jint SDK(IsecCrypto, hmacUpdateNative)(JNIEnv *env, jobject self, jbyteArray data) {
	return md_update_field(env, self, "hmacContext", data);
}

JNIEXPORT jbyteArray SDK(IsecCrypto, hmacFinalNative)(JNIEnv *env, jobject self) {
	return md_final_field(env, self, "hmacContext");
}

/* SM4 in ECB or CBC mode; padding 1 is PKCS#7, 0 none. */
EVP_CIPHER_CTX *cipher_start(int enc, int alg, int mode, int padding, const u8 *key, int klen, const u8 *iv, int ivl,
		int *err) {
	const EVP_CIPHER *ci = alg != 1 ? NULL : mode == 1 ? EVP_sm4_ecb() : mode == 2 ? EVP_sm4_cbc() : NULL;
	*err = !ci || padding < 0 || padding > 1 ? ISEC_ERR_NOT_SUPPORT
			: klen != 16 || (mode == 2 && ivl != 16) ? ISEC_ERR_PARAMS : ISEC_ERR_NONE;
	if (*err)
		return NULL;
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	if (EVP_CipherInit_ex(c, ci, NULL, key, mode == 2 ? iv : NULL, enc) != 1) {
		EVP_CIPHER_CTX_free(c);
		*err = enc ? ISEC_ERR_ENCRYPT_FAIL : ISEC_ERR_DECRYPT_FAIL;
		return NULL;
	}
	EVP_CIPHER_CTX_set_padding(c, padding);
	return c;
}

/* The output of one update, and of the final step after it when fin (which frees c); NULL on failure. */
static u8 *cipher_step(EVP_CIPHER_CTX *c, const u8 *in, int n, int fin, int *outl, int *err) {
	u8 *out = malloc(n + 32);
	int m = 0, ok = EVP_CipherUpdate(c, out, &m, in, n) == 1;
	*outl = m;
	*err = EVP_CIPHER_CTX_is_encrypting(c) ? ISEC_ERR_ENCRYPT_FAIL : ISEC_ERR_DECRYPT_FAIL;
	if (fin) {
		ok = ok && EVP_CipherFinal_ex(c, out + *outl, &m) == 1;
		*outl += m;
		EVP_CIPHER_CTX_free(c);
	}
	if (ok)
		return out;
	free(out);
	return NULL;
}

u8 *cipher_once(int enc, int alg, int mode, int padding, const u8 *key, int klen, const u8 *iv, int ivl,
		const u8 *in, int n, int *outl, int *err) {
	EVP_CIPHER_CTX *c = cipher_start(enc, alg, mode, padding, key, klen, iv, ivl, err);
	return c ? cipher_step(c, in, n, 1, outl, err) : NULL;
}

static EVP_CIPHER_CTX *cipher_from(JNIEnv *env, jobject cfg, int enc, int *err) {
	int kl, il;
	if (!cfg) {
		*err = ISEC_ERR_PARAMS;
		return NULL;
	}
	u8 *k = getbytes(env, cfg, "key", &kl), *iv = getbytes(env, cfg, "iv", &il);
	EVP_CIPHER_CTX *c = cipher_start(enc, getint(env, cfg, "alg"), getint(env, cfg, "mode"),
			getint(env, cfg, "padding"), k, kl, iv, il, err);
	free(k);
	free(iv);
	return c;
}

static jbyteArray cipher_run(JNIEnv *env, jobject self, EVP_CIPHER_CTX *c, jbyteArray data, int fin, int err) {
	int n, m;
	u8 *in = c ? jbytes(env, data, &n) : NULL, *out = c ? cipher_step(c, in, n, fin, &m, &err) : NULL;
	jbyteArray r = out ? newbytes(env, out, m) : NULL;
	if (!out)
		FAIL(err);
	free(in);
	free(out);
	return r;
}

static jbyteArray cipher_once_native(JNIEnv *env, jobject self, int enc, jobject cfg, jbyteArray data) {
	int err;
	EVP_CIPHER_CTX *c = cipher_from(env, cfg, enc, &err);
	return cipher_run(env, self, c, data, 1, err);
}

static jint cipher_init_field(JNIEnv *env, jobject self, int enc, const char *name, jobject cfg) {
	int err;
	EVP_CIPHER_CTX *c = cipher_from(env, cfg, enc, &err);
	if (!c)
		return FAIL(err);
	EVP_CIPHER_CTX_free((EVP_CIPHER_CTX *)(intptr_t)getlong(env, self, name));
	setlong(env, self, name, (jlong)(intptr_t)c);
	return ISEC_ERR_NONE;
}

static jbyteArray cipher_field(JNIEnv *env, jobject self, const char *name, jbyteArray data, int fin) {
	EVP_CIPHER_CTX *c = (EVP_CIPHER_CTX *)(intptr_t)getlong(env, self, name);
	if (c && fin)
		setlong(env, self, name, 0);
	return cipher_run(env, self, c, data, fin, ISEC_ERR_CONTEXT);
}

JNIEXPORT jbyteArray SDK(IsecCrypto, encryptNative)(JNIEnv *env, jobject self, jobject cfg, jbyteArray data) {
	return cipher_once_native(env, self, 1, cfg, data);
}

JNIEXPORT jint SDK(IsecCrypto, encryptInitNative)(JNIEnv *env, jobject self, jobject cfg) {
	return cipher_init_field(env, self, 1, "encryptContext", cfg);
}

JNIEXPORT jbyteArray SDK(IsecCrypto, encryptUpdateNative)(JNIEnv *env, jobject self, jbyteArray data) {
	return cipher_field(env, self, "encryptContext", data, 0);
}

JNIEXPORT jbyteArray SDK(IsecCrypto, encryptFinalNative)(JNIEnv *env, jobject self) {
	return cipher_field(env, self, "encryptContext", NULL, 1);
}

JNIEXPORT jbyteArray SDK(IsecCrypto, decryptNative)(JNIEnv *env, jobject self, jobject cfg, jbyteArray data) {
	return cipher_once_native(env, self, 0, cfg, data);
}

JNIEXPORT jint SDK(IsecCrypto, decryptInitNative)(JNIEnv *env, jobject self, jobject cfg) {
	return cipher_init_field(env, self, 0, "decryptContext", cfg);
}

JNIEXPORT jbyteArray SDK(IsecCrypto, decryptUpdateNative)(JNIEnv *env, jobject self, jbyteArray data) {
	return cipher_field(env, self, "decryptContext", data, 0);
}

JNIEXPORT jbyteArray SDK(IsecCrypto, decryptFinalNative)(JNIEnv *env, jobject self) {
	return cipher_field(env, self, "decryptContext", NULL, 1);
}

/* An X.509 certificate from DER, or from Base64 of DER (p NUL-terminated). */
X509 *load_cert(const u8 *p, int n) {
	const u8 *q = p;
	X509 *x = p ? d2i_X509(NULL, &q, n) : NULL;
	u8 *der = x || !p ? NULL : b64dec((const char *)p, &n);
	if (der) {
		q = der;
		x = d2i_X509(NULL, &q, n);
		free(der);
	}
	return x;
}

/* DER SM2 ciphertext (x, y, C3, C2) to 04||x||y then C3||C2, or C2||C3 when !c1c3c2; the raw length or 0. */
static int sm2_raw(const u8 *der, int n, int c1c3c2, u8 *out) {
	STACK_OF(ASN1_TYPE) *s = d2i_ASN1_SEQUENCE_ANY(NULL, &der, n);
	int len = 0;
	if (s && sk_ASN1_TYPE_num(s) == 4) {
		out[0] = 4;
		for (int i = 0; i < 2; i++) {
			BIGNUM *b = ASN1_INTEGER_to_BN(sk_ASN1_TYPE_value(s, i)->value.integer, NULL);
			BN_bn2binpad(b, out + 1 + 32 * i, 32);
			BN_free(b);
		}
		len = 65;
		for (int i = 0; i < 2; i++) {
			ASN1_STRING *part = sk_ASN1_TYPE_value(s, c1c3c2 ? 2 + i : 3 - i)->value.octet_string;
			memcpy(out + len, ASN1_STRING_get0_data(part), ASN1_STRING_length(part));
			len += ASN1_STRING_length(part);
		}
	}
	sk_ASN1_TYPE_pop_free(s, ASN1_TYPE_free);
	return len;
}

JNIEXPORT jbyteArray SDK(IsecCrypto, publicEncryptNative)(JNIEnv *env, jobject self, jobject cfg, jbyteArray data) {
	if (!cfg) {
		FAIL(ISEC_ERR_PARAMS);
		return NULL;
	}
	int cl, kl, n, sm2 = getbool(env, cfg, "useSM2");
	u8 *cert = getbytes(env, cfg, "cert", &cl), *pub = getbytes(env, cfg, "publicKey", &kl),
			*in = jbytes(env, data, &n), *out = NULL;
	const u8 *p = pub;
	EVP_PKEY *k = NULL;
	if (cert) {
		X509 *x = load_cert(cert, cl);
		k = x ? X509_get_pubkey(x) : NULL;
		X509_free(x);
	} else if (pub)
		k = d2i_PUBKEY(NULL, &p, kl);
	jbyteArray r = NULL;
	if (!k || !EVP_PKEY_is_a(k, sm2 ? "SM2" : "RSA"))
		FAIL(ISEC_ERR_PARAMS);
	else {
		EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(k, NULL);
		size_t ol = 0;
		int pad = getbool(env, cfg, "rsaPadding") ? RSA_PKCS1_PADDING : RSA_NO_PADDING;
		if (EVP_PKEY_encrypt_init(pc) == 1 && (sm2 || EVP_PKEY_CTX_set_rsa_padding(pc, pad) == 1)
				&& EVP_PKEY_encrypt(pc, NULL, &ol, in, n) == 1 && (out = malloc(ol))
				&& EVP_PKEY_encrypt(pc, out, &ol, in, n) == 1) {
			if (sm2 && !getbool(env, cfg, "sm2Asn1"))
				ol = sm2_raw(out, ol, getbool(env, cfg, "sm2C1C3C2"), out);
			r = ol ? newbytes(env, out, ol) : NULL;
		}
		if (!r)
			FAIL(ISEC_ERR_ENCRYPT_FAIL);
		EVP_PKEY_CTX_free(pc);
	}
	EVP_PKEY_free(k);
	free(cert);
	free(pub);
	free(in);
	free(out);
	return r;
}

static const EVP_CIPHER *envelope_cipher(int alg, int bits) {
	switch (alg) {
	case 1: return bits == 40 ? EVP_rc2_40_cbc() : bits == 64 ? EVP_rc2_64_cbc() : bits == 128 ? EVP_rc2_cbc() : NULL;
	case 2: return bits == 40 ? EVP_rc4_40() : bits == 128 ? EVP_rc4() : NULL;
	case 3: return EVP_des_cbc();
	case 4: return EVP_des_ede3_cbc();
	case 5: return EVP_aes_256_ecb();
	case 6: return EVP_aes_256_cbc();
	case 7: return EVP_sm4_ecb();
	case 8: return EVP_sm4_cbc();
	}
	return NULL;
}

/* Base64 of the DER PKCS#7 enveloped-data of data for cert's key, content cipher by ENVELOPE_ALG_*. */
char *envelope_seal(X509 *cert, int alg, int bits, const u8 *data, int n, int *err) {
	const EVP_CIPHER *ci = envelope_cipher(alg, bits);
	*err = !ci ? ISEC_ERR_NOT_SUPPORT : !cert ? ISEC_ERR_PARAMS : ISEC_ERR_NONE;
	if (*err)
		return NULL;
	STACK_OF(X509) *certs = sk_X509_new_null();
	sk_X509_push(certs, cert);
	BIO *in = BIO_new_mem_buf(data ? data : (const u8 *)"", n);
	PKCS7 *p7 = PKCS7_encrypt(certs, in, ci, PKCS7_BINARY);
	char *r = p7 ? der_b64(p7, (i2d_of_void *)i2d_PKCS7) : NULL;
	if (!r)
		*err = ISEC_ERR_ENCRYPT_FAIL;
	PKCS7_free(p7);
	BIO_free(in);
	sk_X509_free(certs);
	return r;
}

JNIEXPORT jstring SDK(IsecCrypto, envelopeEncryptNative)(JNIEnv *env, jobject self, jbyteArray b64cert, jint alg,
		jint bits, jbyteArray data) {
	int cl, n, err;
	u8 *c = jbytes(env, b64cert, &cl), *in = jbytes(env, data, &n);
	X509 *x = load_cert(c, cl);
	char *s = envelope_seal(x, alg, bits, in, n, &err);
	jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
	if (!s)
		FAIL(err);
	X509_free(x);
	free(c);
	free(in);
	free(s);
	return r;
}
