/*
 * Certificate-related failure that just forwards its three constructor forms to AppletException;
 * several more specific exceptions extend it.
 */
package br.com.welravio.applet.excecao;

public class CertificadoException extends AppletException {
	
    public CertificadoException(Exception ex) {
        super(ex);
    }

    public CertificadoException(Exception ex, String tipo) {
        super(ex, tipo);
    }
    public CertificadoException(String msg) {
        super(msg);
    }
    
}
