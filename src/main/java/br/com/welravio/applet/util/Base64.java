package br.com.welravio.applet.util;

/**
 * Codificacao Base64 com o alfabeto padrao.
 */
public class Base64 {

	/**
	 * The output has no line breaks; a null array throws NullPointerException.
	 */
	public static String encode(byte[] dados) {
		return java.util.Base64.getEncoder().encodeToString(dados);
	}

	/**
	 * Decodifica ignorando quebras de linha e outros caracteres fora do alfabeto.
	 */
	public static byte[] decode(String dados) {
		return java.util.Base64.getMimeDecoder().decode(dados);
	}
}
