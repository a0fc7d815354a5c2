/*
 * General-purpose AppletException that takes a plain message, or a message with an exception, both
 * formatted by the base class.
 */
package br.com.welravio.applet.excecao;

public class GenericAppletException extends AppletException {

	public GenericAppletException(String msg) {
		super(msg);
	}

	public GenericAppletException(Exception ex, String msg) {
	    super(ex, msg);
	}
}
