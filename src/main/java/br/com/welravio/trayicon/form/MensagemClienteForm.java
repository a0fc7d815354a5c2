/*
 * Message body with an operation name, a value, a client id and a string-to-string parameter map
 * that starts empty. Unlike the plugin form it has no Jackson annotation, so null fields follow
 * the serializer's defaults.
 */
package br.com.welravio.trayicon.form;

import java.util.HashMap;

public class MensagemClienteForm {

	private String operacao;
	private String valor;
	private String idCliente;
	private HashMap<String, String> parametros = new HashMap<String, String>();

	public String getOperacao() {
		return operacao;
	}

	public void setOperacao(String operacao) {
		this.operacao = operacao;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public String getIdCliente() {
		return idCliente;
	}

	public void setIdCliente(String idCliente) {
		this.idCliente = idCliente;
	}

	public HashMap<String, String> getParametros() {
		return parametros;
	}

	public void setParametros(HashMap<String, String> parametros) {
		this.parametros = parametros;
	}
}
