/*
 * CertificadoException for a mismatch between the certificate and the user, taking a cause and a
 * message.
 */
package br.com.welravio.applet.excecao;

public class ValidacaoUsuarioException extends CertificadoException {

    public ValidacaoUsuarioException(Exception ex, String msg) {
        super(ex, msg);
    }
}
