/*
 * Mutable holder implementing ICertificado that carries one signing session's material: a key
 * store with the alias of the entry to use, the private key and X509 certificate taken from it,
 * the password as a char array, plus identity strings, a signing date, a file path and the input
 * bytes. Every setter stores the given reference as is and every getter returns it, with no
 * validation or copying.
 */
package br.com.welravio.applet.negocio;

public class Certificado implements ICertificado {

	private String cpf;
	private String dn;
	private java.security.PrivateKey chavePrivada;
	/**
	 * The same array passed to setSenha is kept and returned, so zeroing it elsewhere after use
	 * also clears the value held here.
	 */
	private char[] senha;
	/**
	 * Names the key store entry; the test helper emitir sets it to the certificate's cn, the same
	 * name it uses for the key store entry.
	 */
	private String alias;
	private java.security.KeyStore keyStore;
	private java.security.cert.X509Certificate certificado;
	private String usuario;
	/**
	 * Kept by reference like senha: changes made to the array after setArquivoEntrada show through
	 * getArquivoEntrada.
	 */
	private byte[] arquivoEntrada;
	private String aplicacao;
	private java.util.Date dataAssinatura;
	private String visualizacao;
	private String nome;
	private String tipoCertificado;
	private String pathArquivo;

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public java.security.PrivateKey getChavePrivada() {
		return chavePrivada;
	}

	public void setChavePrivada(java.security.PrivateKey chavePrivada) {
		this.chavePrivada = chavePrivada;
	}

	public char[] getSenha() {
		return senha;
	}

	public void setSenha(char[] senha) {
		this.senha = senha;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public java.security.KeyStore getKeyStore() {
		return keyStore;
	}

	public void setKeyStore(java.security.KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public java.security.cert.X509Certificate getCertificado() {
		return certificado;
	}

	public void setCertificado(java.security.cert.X509Certificate certificado) {
		this.certificado = certificado;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public byte[] getArquivoEntrada() {
		return arquivoEntrada;
	}

	public void setArquivoEntrada(byte[] arquivoEntrada) {
		this.arquivoEntrada = arquivoEntrada;
	}

	public String getAplicacao() {
		return aplicacao;
	}

	public void setAplicacao(String aplicacao) {
		this.aplicacao = aplicacao;
	}

	public java.util.Date getDataAssinatura() {
		return dataAssinatura;
	}

	public void setDataAssinatura(java.util.Date dataAssinatura) {
		this.dataAssinatura = dataAssinatura;
	}

	public String getVisualizacao() {
		return visualizacao;
	}

	public void setVisualizacao(String visualizacao) {
		this.visualizacao = visualizacao;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getTipoCertificado() {
		return tipoCertificado;
	}

	public void setTipoCertificado(String tipoCertificado) {
		this.tipoCertificado = tipoCertificado;
	}

	public String getPathArquivo() {
		return pathArquivo;
	}

	public void setPathArquivo(String pathArquivo) {
		this.pathArquivo = pathArquivo;
	}
}
