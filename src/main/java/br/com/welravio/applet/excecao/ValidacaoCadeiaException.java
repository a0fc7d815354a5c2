/*
 * CertificadoException for a failed chain-of-trust check. It may or may not carry extra message
 * text besides the cause.
 */
package br.com.welravio.applet.excecao;

public class ValidacaoCadeiaException extends CertificadoException {
	
    public ValidacaoCadeiaException(Exception ex, String msg) {
        super(ex, msg);
    }
    
    /**
     * Here the whole message comes from the wrapped exception, so ex must not be null.
     */
    public ValidacaoCadeiaException(Exception ex) {
        super(ex);
    }
    
    
}
