/*
 * Holds a single version string, null until setVersao is called.
 */
package br.com.welravio.trayicon.form;

public class VersaoAssinador {

	private String versao;

	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}
}
