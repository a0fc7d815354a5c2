/*
 * Contract for the settings of one signing operation: the user, their ICertificado, and the
 * appearance of the visible signature. That appearance covers image, reason, location,
 * orientation, margins, size, page and display flag.
 */
package br.com.welravio.applet.negocio;

public interface IOperacao {
	
	public String getUsuario();

	public void setUsuario(String usuario);

	public ICertificado getCertificado();

	public void setCertificado(ICertificado certificado);


	public String getMatricula();

	public void setMatricula(String matricula);

	public String getImagem();

	public void setImagem(String imagem);

	public String getMotivo();

	public void setMotivo(String motivo);

	public String getLocal();

	public void setLocal(String local);

	public String getOrientacao();

	public void setOrientacao(String orientacao);

	/**
	 * All layout values, such as margins, width, height, variation and page, are Strings, so
	 * callers must parse them into numbers.
	 */
	public String getMargemx();

	public void setMargemx(String margemx);

	public String getLargura();

	public void setLargura(String largura);

	public String getMargemy();

	public void setMargemy(String margemy);

	public String getAltura();

	public void setAltura(String altura);

	public String getVariacao();

	public void setVariacao(String variacao);

	public String getPaginaAssinatura();

	public void setPaginaAssinatura(String paginaAssinatura);

	public String getCargo();

	public void setCargo(String cargo);
	
	public String getExibicao();

	public void setExibicao(String exibicao);

}
