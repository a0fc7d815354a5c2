/*
 * Plain data holder for details about a certificate holder: identity documents, a single cpfCnpj
 * field, responsible-person fields, dates, e-mail, certificate type, state codes and professional
 * and voter registration values. Every field is a String that starts null; nothing is parsed,
 * formatted or checked, so dates and numbers keep whatever text the caller set.
 */
package br.com.welravio.trayicon.form;

public class DadosCertificadoForm {

	private String cei;
	/**
	 * One field holds either a CPF or a CNPJ; the form does not record which kind of number it is.
	 */
	private String cpfCnpj;
	/**
	 * The responsible person's CPF and name are separate from cpfCnpj and nome and are not filled
	 * from them.
	 */
	private String cpfPessoaFisicaResponsavel;
	/**
	 * Dates are kept as text in whatever format the caller uses; no parsing or check that birth
	 * comes before expiry happens here.
	 */
	private String dataNascimento;
	private String dataVencimento;
	private String email;
	private String nome;
	private String nomePessoaFisicaResponsavel;
	private String orgaoExpeditor;
	private String pisPasep;
	private String rg;
	private String tipoCertificado;
	/**
	 * uf and ufOAB are separate state fields, so setting one leaves the other unchanged.
	 */
	private String uf;
	private String ufOAB;
	private String numeroOAB;
	private String municipioUFEleitor;
	private String secao;
	private String tituloEleitor;
	private String zonaEleitoral;

	public String getCei() {
		return cei;
	}

	public void setCei(String cei) {
		this.cei = cei;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getCpfPessoaFisicaResponsavel() {
		return cpfPessoaFisicaResponsavel;
	}

	public void setCpfPessoaFisicaResponsavel(String cpfPessoaFisicaResponsavel) {
		this.cpfPessoaFisicaResponsavel = cpfPessoaFisicaResponsavel;
	}

	public String getDataNascimento() {
		return dataNascimento;
	}

	public void setDataNascimento(String dataNascimento) {
		this.dataNascimento = dataNascimento;
	}

	public String getDataVencimento() {
		return dataVencimento;
	}

	public void setDataVencimento(String dataVencimento) {
		this.dataVencimento = dataVencimento;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNomePessoaFisicaResponsavel() {
		return nomePessoaFisicaResponsavel;
	}

	public void setNomePessoaFisicaResponsavel(String nomePessoaFisicaResponsavel) {
		this.nomePessoaFisicaResponsavel = nomePessoaFisicaResponsavel;
	}

	public String getOrgaoExpeditor() {
		return orgaoExpeditor;
	}

	public void setOrgaoExpeditor(String orgaoExpeditor) {
		this.orgaoExpeditor = orgaoExpeditor;
	}

	public String getPisPasep() {
		return pisPasep;
	}

	public void setPisPasep(String pisPasep) {
		this.pisPasep = pisPasep;
	}

	public String getRg() {
		return rg;
	}

	public void setRg(String rg) {
		this.rg = rg;
	}

	public String getTipoCertificado() {
		return tipoCertificado;
	}

	public void setTipoCertificado(String tipoCertificado) {
		this.tipoCertificado = tipoCertificado;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	public String getUfOAB() {
		return ufOAB;
	}

	public void setUfOAB(String ufOAB) {
		this.ufOAB = ufOAB;
	}

	public String getNumeroOAB() {
		return numeroOAB;
	}

	public void setNumeroOAB(String numeroOAB) {
		this.numeroOAB = numeroOAB;
	}

	public void setMunicipioUFEleitor(String municipioUFEleitor) {
		this.municipioUFEleitor = municipioUFEleitor;
	}

	public void setSecao(String secao) {
		this.secao = secao;
	}

	public void setTituloEleitor(String tituloEleitor) {
		this.tituloEleitor = tituloEleitor;
	}

	public void setZonaEleitoral(String zonaEleitoral) {
		this.zonaEleitoral = zonaEleitoral;
	}
}
