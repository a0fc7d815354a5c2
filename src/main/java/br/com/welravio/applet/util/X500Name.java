package br.com.welravio.applet.util;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Nome distinto (DN) de um certificado, lido a partir do seu texto.
 */
public class X500Name {

	private LdapName nome;

	public X500Name(String dn) throws InvalidNameException {
		this.nome = new LdapName(dn);
	}

	/**
	 * @return o valor do atributo CN do nome, ou null se ele nao existir.
	 */
	public String getCN() {
		// getRdns lists the rightmost RDN first, so when there are several CN values, the one
		// written last in the DN text is returned.
		for (Rdn rdn : nome.getRdns()) {
			if (rdn.getType().equalsIgnoreCase("CN")) {
				return rdn.getValue().toString();
			}
		}
		return null;
	}
}
