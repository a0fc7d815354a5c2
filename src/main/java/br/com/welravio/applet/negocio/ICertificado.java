/*
 * Contract for a mutable holder of the data used in one certificate operation: key store, alias,
 * private key, X.509 certificate and its password, together with user data, the input file bytes
 * or path, the signing date and display options. It declares only getters and setters, so any
 * checks or copying are left to each implementation.
 */
package br.com.welravio.applet.negocio;

public interface ICertificado{
		
	public String getCpf();

	public void setCpf(String cpf);

	public String getDn();

	public void setDn(String dn);

	public java.security.PrivateKey getChavePrivada();

	public void setChavePrivada(
			java.security.PrivateKey privatekey);

	/**
	 * The password is a char array rather than a String, so a caller can clear it after use.
	 */
	public char[] getSenha();

	public void setSenha(char[] senha);

	public String getAlias();

	public void setAlias(String alias);

	public java.security.KeyStore getKeyStore();

	public void setKeyStore(java.security.KeyStore keyStore);

	public java.security.cert.X509Certificate getCertificado();

	public void setCertificado(java.security.cert.X509Certificate certificado);

	public String getUsuario();

	public void setUsuario(String usuario);

	public byte[] getArquivoEntrada();

	public void setArquivoEntrada(byte[] arquivoEntrada);

	public String getAplicacao();

	public void setAplicacao(String aplicacao);

	public java.util.Date getDataAssinatura();

	public void setDataAssinatura(java.util.Date dataAssinatura);

	public String getVisualizacao();

	public void setVisualizacao(String visualizacao);

	public String getNome();

	public void setNome(String nome);

	public String getTipoCertificado();

	public void setTipoCertificado(String tipoCertificado);
	
	public String getPathArquivo();

	public void setPathArquivo(String pathArquivo);

}
