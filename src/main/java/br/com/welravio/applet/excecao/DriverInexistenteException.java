/*
 * Raised when no token or card driver is found; it always carries the fixed HTML message
 * ERR_CERT_DRIVER_NAO_IDENTIFICADO.
 */
package br.com.welravio.applet.excecao;

import br.com.welravio.applet.constantes.ConstantesErroMensagens;

public class DriverInexistenteException extends CertificadoException{
	public DriverInexistenteException() {
		super(ConstantesErroMensagens.ERR_CERT_DRIVER_NAO_IDENTIFICADO);
	}
}
