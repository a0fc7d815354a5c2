/*
 * AppletException for password failures; it always takes a cause and a message.
 */
package br.com.welravio.applet.excecao;

public class SenhaInvalidaException extends AppletException {

    public SenhaInvalidaException(Exception ex, String msg) {
        super(ex, msg);
    }
}
