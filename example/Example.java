/*
 * Initializes the SDK, prints its version, then prints the SM3 digest of the space-joined
 * arguments as lowercase hex and their Base64, and cleans up last.
 */
import cn.com.brivotia.utils.sdk.IsecCrypto;
import cn.com.brivotia.utils.sdk.IsecDef;
import cn.com.brivotia.utils.sdk.IsecGlobal;

/** Prints the SDK's version, then the SM3 digest and the Base64 of the text given on the command line. */
public class Example {
	public static void main(String[] args) {
		byte[] text = String.join(" ", args).getBytes();
		IsecGlobal.init("", true);
		IsecCrypto crypto = new IsecCrypto();
		System.out.println(IsecGlobal.getVersion());
		StringBuilder sm3 = new StringBuilder("SM3: ");
		// Null for the last two arguments gives a plain digest; IsecCryptoTest passes a public key
		// and an identity there instead.
		for (byte b : crypto.hash(IsecDef.HASH_ALG_SM3, text, null, null)) {
			sm3.append(String.format("%02x", b));
		}
		System.out.println(sm3);
		System.out.println("Base64: " + crypto.base64Encode(text));
		IsecGlobal.cleanup();
	}
}
