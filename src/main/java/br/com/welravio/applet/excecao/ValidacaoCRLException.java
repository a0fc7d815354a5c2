/*
 * CertificadoException for a failed revocation (CRL) check, taking a cause and a message.
 */
package br.com.welravio.applet.excecao;

public class ValidacaoCRLException extends CertificadoException {

    public ValidacaoCRLException(Exception ex, String msg) {
        super(ex, msg);
    }
}
