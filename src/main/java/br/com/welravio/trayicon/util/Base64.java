package br.com.welravio.trayicon.util;

/**
 * Codificacao Base64 com o alfabeto seguro para URL ("-" e "_").
 */
public class Base64 {

	public static String encodeWebSafe(byte[] dados, boolean preencher) {
		java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
		// With preencher false, the trailing "=" is dropped: bytes 0xFF 0xFF give "__8" instead of
		// "__8=".
		return (preencher ? encoder : encoder.withoutPadding()).encodeToString(dados);
	}

	public static byte[] decodeWebSafe(String dados) {
		return java.util.Base64.getUrlDecoder().decode(dados);
	}
}
