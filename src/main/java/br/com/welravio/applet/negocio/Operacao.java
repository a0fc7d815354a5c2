/*
 * Mutable holder implementing IOperacao that pairs a user and an ICertificado with the text
 * settings of one operation, such as the reason, place, image, orientation, margins, sizes, target
 * page and role. Every value, the numeric-looking ones included, is stored as a String exactly as
 * set, so parsing, defaults and range checks are left to whatever reads it; all fields start null.
 */
package br.com.welravio.applet.negocio;

public class Operacao implements IOperacao {

	private String usuario;
	/**
	 * Holds the ICertificado reference itself, not a copy, so later changes to that certificate
	 * object are seen through getCertificado.
	 */
	private ICertificado certificado;
	private String matricula;
	private String imagem;
	private String motivo;
	private String local;
	private String orientacao;
	private String margemx;
	private String largura;
	private String margemy;
	private String altura;
	private String variacao;
	/**
	 * A String like the margins and sizes; nothing here checks that the page is numeric or within
	 * the document.
	 */
	private String paginaAssinatura;
	private String cargo;
	private String exibicao;

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public ICertificado getCertificado() {
		return certificado;
	}

	public void setCertificado(ICertificado certificado) {
		this.certificado = certificado;
	}

	public String getMatricula() {
		return matricula;
	}

	public void setMatricula(String matricula) {
		this.matricula = matricula;
	}

	public String getImagem() {
		return imagem;
	}

	public void setImagem(String imagem) {
		this.imagem = imagem;
	}

	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public String getOrientacao() {
		return orientacao;
	}

	public void setOrientacao(String orientacao) {
		this.orientacao = orientacao;
	}

	public String getMargemx() {
		return margemx;
	}

	public void setMargemx(String margemx) {
		this.margemx = margemx;
	}

	public String getLargura() {
		return largura;
	}

	public void setLargura(String largura) {
		this.largura = largura;
	}

	public String getMargemy() {
		return margemy;
	}

	public void setMargemy(String margemy) {
		this.margemy = margemy;
	}

	public String getAltura() {
		return altura;
	}

	public void setAltura(String altura) {
		this.altura = altura;
	}

	public String getVariacao() {
		return variacao;
	}

	public void setVariacao(String variacao) {
		this.variacao = variacao;
	}

	public String getPaginaAssinatura() {
		return paginaAssinatura;
	}

	public void setPaginaAssinatura(String paginaAssinatura) {
		this.paginaAssinatura = paginaAssinatura;
	}

	public String getCargo() {
		return cargo;
	}

	public void setCargo(String cargo) {
		this.cargo = cargo;
	}

	public String getExibicao() {
		return exibicao;
	}

	public void setExibicao(String exibicao) {
		this.exibicao = exibicao;
	}
}
