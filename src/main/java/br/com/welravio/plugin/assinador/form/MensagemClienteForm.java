/*
 * Message body with an operation name, a value, a file path and a string-to-string parameter map,
 * all stored as given.
 */
package br.com.welravio.plugin.assinador.form;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.HashMap;

/**
 * Jackson leaves null fields out when writing this object; the parametros map is still written
 * when it is empty.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MensagemClienteForm {

	private String operacao;
	private String valor;
	private String pathArquivo;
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

	public String getPathArquivo() {
		return pathArquivo;
	}

	public void setPathArquivo(String pathArquivo) {
		this.pathArquivo = pathArquivo;
	}

	public HashMap<String, String> getParametros() {
		return parametros;
	}

	public void setParametros(HashMap<String, String> parametros) {
		this.parametros = parametros;
	}
}
