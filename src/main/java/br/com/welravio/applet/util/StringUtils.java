/*
 * Null and zero-length strings count as empty; whitespace does not.
 */
package br.com.welravio.applet.util;

public class StringUtils {

	public static boolean isEmpty(String valor) {
		return valor == null || valor.length() == 0;
	}
}
