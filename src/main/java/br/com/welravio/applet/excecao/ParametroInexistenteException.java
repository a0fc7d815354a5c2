/*
 * AppletException that carries only a plain message, with no exception wrapped.
 */
package br.com.welravio.applet.excecao;

public class ParametroInexistenteException extends AppletException {

    public ParametroInexistenteException(String msg) {
        super(msg);
    }
}
