/*
 * Signs a Base64-encoded PDF with a digital certificate and returns the signed file in Base64, or
 * null when nothing is signed. assinarArquivo builds an Operacao with defaults, overlays values
 * from a parameter map, gets a certificate, validates it, then passes the decoded bytes to
 * AssinaturaControle.assinarPdf. On Windows the certificate is picked by the user from a list;
 * elsewhere CertificadoControle loads it. assinarArquivoLocal follows the same path without the
 * parameter map and with a modal dialog. The alias map is handed to each AssinaturaControle and
 * then replaced by the map it holds, so it carries over between calls on one instance.
 */
package br.com.welravio.trayicon.util;

import br.com.welravio.applet.controle.AssinaturaControle;
import br.com.welravio.applet.controle.CertificadoControle;
import br.com.welravio.applet.excecao.AppletException;
import br.com.welravio.applet.negocio.Certificado;
import br.com.welravio.applet.negocio.ICertificado;
import br.com.welravio.applet.negocio.IOperacao;
import br.com.welravio.applet.negocio.Operacao;
import br.com.welravio.applet.util.AppletSefazUtil;
import br.com.welravio.applet.util.JListaCertificados;

import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JRootPane;

public class Assinatura {
	/**
	 * Both signing methods overwrite this with a new Operacao before using it and set it to null
	 * on success, so a value passed to setOperacao is never used by them.
	 */
	private IOperacao operacao;
	/**
	 * Starts empty and is replaced after each signing call by the map AssinaturaControle returns,
	 * so later calls on the same instance reuse it.
	 */
	private HashMap<String, String> aliasCertificado = new HashMap<String, String>();

	/**
	 * @param operacao
	 *            the operacao to set
	 */
	public void setOperacao(IOperacao operacao) {
		this.operacao = operacao;
	}

	/**
	 * @return the aliasCertificado
	 */
	public HashMap<String, String> getAliasCertificado() {
		return aliasCertificado;
	}

	/**
	 * @param aliasCertificado
	 *            the aliasCertificado to set
	 */
	public void setAliasCertificado(HashMap<String, String> aliasCertificado) {
		this.aliasCertificado = aliasCertificado;
	}

	/**
	 * Funcao que preenche a operacao com os valores dos parametros
	 * 
	 * @param operacao
	 * @param parametros
	 */
	private void carregarInformacoesParametros(IOperacao operacao,
			HashMap<String, String> parametros) {
		// Every key is optional; a missing key keeps whatever the caller set before, such as the
		// "SISTEMA" user or the "linear" display. Values are passed on as strings without checks.
		if (parametros.containsKey("margemx")) {
			operacao.setMargemx(parametros.get("margemx"));
		}
		if (parametros.containsKey("margemy")) {
			operacao.setMargemy(parametros.get("margemy"));
		}
		if (parametros.containsKey("largura")) {
			operacao.setLargura(parametros.get("largura"));
		}
		if (parametros.containsKey("altura")) {
			operacao.setAltura(parametros.get("altura"));
		}
		if (parametros.containsKey("imagem")) {
			operacao.setImagem(parametros.get("imagem"));
		}
		if (parametros.containsKey("matricula")) {
			operacao.setMatricula(parametros.get("matricula"));
		}
		if (parametros.containsKey("usuario")) {
			operacao.setUsuario(parametros.get("usuario"));
		}
		if (parametros.containsKey("orientacao")) {
			operacao.setOrientacao(parametros.get("orientacao"));
		}
		if (parametros.containsKey("motivo")) {
			operacao.setMotivo(parametros.get("motivo"));
		}
		if (parametros.containsKey("local")) {
			operacao.setLocal(parametros.get("local"));
		}
		if (parametros.containsKey("variacao")) {
			operacao.setVariacao(parametros.get("variacao"));
		}
		if (parametros.containsKey("data")) {
			try {
				String data = parametros.get("data");
				String formato = null;
				// ddMMyyyyHHmmss, com milissegundos opcionais
				if (data.length() > 14) {
					formato = "ddMMyyyyHHmmssSSS";
				} else {
					formato = "ddMMyyyyHHmmss";
				}

				// A parse error is swallowed by the empty catch, so the signing date stays at the
				// value set before this method ran.
				Date date = new SimpleDateFormat(formato).parse(data);
				operacao.getCertificado().setDataAssinatura(date);
			} catch (Exception e) {
			}
		}
		if (parametros.containsKey("pagina")) {
			operacao.setPaginaAssinatura(parametros.get("pagina"));
		}

		if (parametros.containsKey("exibicao")) {
			operacao.setExibicao(parametros.get("exibicao"));
		}

		if (parametros.containsKey("cargo")) {
			operacao.setCargo(parametros.get("cargo"));
		}
	}

	/**
	 * Funcao que realiza a assinatura do arquivo
	 * 
	 * @param arquivo
	 *            O arquivo em codificacao Base64 a ser assinado
	 * @param parametros
	 *            O hash map com os parametros de tratamento
	 * @return Uma string com o arquivo assinado em codificacao Base64
	 * @throws Exception
	 *             Excecao generica
	 */
	public String assinarArquivo(String arquivo, HashMap<String, String> parametros) throws Exception {
		try {
			// A new Operacao is built on every call, with defaults that
			// carregarInformacoesParametros may then override.
			operacao = new Operacao();
			operacao.setUsuario("SISTEMA");
			Date date = new Date();
			operacao.setCertificado(new Certificado());
			operacao.setExibicao("linear");
			operacao.getCertificado().setDataAssinatura(date);

			// Preenchendo o objeto operacao
			carregarInformacoesParametros(operacao, parametros);

			// Recuperando o certificado do usuario
			CertificadoControle controle = new CertificadoControle();
			// Runs after the parameters are loaded, so a "usuario" entry in the map also becomes
			// the certificate's user.
			operacao.getCertificado().setUsuario(operacao.getUsuario());
			List<ICertificado> lista = null;

			// Recuperado o token ou smart card do usuario
			if (operacao.getCertificado().getChavePrivada() == null) {
				String nomeSO = System.getProperty("os.name");
				if (nomeSO.contains(new StringBuffer("Windows"))) {
					// The date is saved here because the chosen certificate replaces the current
					// object, and the date and user are copied onto it afterwards.
					Date data = operacao.getCertificado().getDataAssinatura();
					lista = controle.listarCertificados();
					// A null list ends the call without a message; an empty list shows a notice
					// first.
					if (lista == null)
						return null;
					else if (lista.size() == 0) {
						JOptionPane
								.showMessageDialog(null, "Não existe certificado digital no seu computador! ");
						return null;
					} else {
						JFrameListaCertificados frmListaCertificados = new JFrameListaCertificados();
						frmListaCertificados.getFrame().setListaCertificados(lista);
						frmListaCertificados.getFrame().setLocationRelativeTo(null);
						// The selection is cleared before the frame opens, so a null selection
						// after closing means the user chose nothing.
						frmListaCertificados.getFrame().setCertificadoSelecionado(null);
						frmListaCertificados.getFrame().preencherTabela();
						frmListaCertificados.getFrame().setUndecorated(true);
						frmListaCertificados.getFrame().getRootPane().setWindowDecorationStyle(JRootPane.NONE);
						frmListaCertificados.getFrame().setVisible(true);
						
						// Aguarda o usuario fechar a janela de selecao
						while (!frmListaCertificados.getFrame().isFechado())
							Thread.sleep(6000);
						
						// The loop above checks every 6000 ms whether the frame is closed and
						// blocks this thread, so the method can return up to six seconds after the
						// window closes.
						if (frmListaCertificados.getFrame().getCertificadoSelecionado() == null)
							return null;
						else {
							operacao.setCertificado(frmListaCertificados.getFrame()
									.getCertificadoSelecionado());
							operacao.getCertificado().setDataAssinatura(data);
							operacao.getCertificado().setUsuario(operacao.getUsuario());
						}
					}
				} else {
					// Outside Windows, certificate data is loaded into the existing Certificado
					// and lista stays null.
					controle.carregarDadosCertificado(operacao.getCertificado(), true);
				}

				// Validation applies to either way of getting the certificate.
				controle.validarCertificado(operacao.getCertificado(), true);
			}

			// The Base64 text is wrapped in a StringBuffer for decoding, and the local references
			// to it are then set to null.
			StringBuffer entrada = new StringBuffer(arquivo);
			arquivo = null;
			operacao.getCertificado().setArquivoEntrada(
					AppletSefazUtil.decodificarArquivo(entrada));
			entrada = null;
			AssinaturaControle assinatura = new AssinaturaControle();
			// The shared alias map goes into the controller before signing and is read back
			// afterwards.
			assinatura.setAliasCertificado(getAliasCertificado());
			byte[] assinado = null;
			assinado = assinatura.assinarPdf(operacao);
			setAliasCertificado(assinatura.getAliasCertificado());
			// The key store reference is dropped once the signed bytes exist, since encoding needs
			// only those bytes.
			operacao.getCertificado().setKeyStore(null);
			
			StringBuffer retorno = AppletSefazUtil.codificarArquivo(assinado);

			// Removendo o provider caso o SO seja windows
			String nomeSO = System.getProperty("os.name");
			// On Windows the key store of each listed certificate is cleared and the SunMSCAPI
			// provider is removed from the JVM's security providers.
			if (nomeSO.contains(new StringBuffer("Windows"))) {
				for (ICertificado aux : lista) {
					aux.setKeyStore(null);
				}
				operacao.getCertificado().setKeyStore(null);
				Security.removeProvider("SunMSCAPI");
			}
			
			operacao = null;
			return retorno.toString();
		} catch (AppletException ex) {
			// AppletException carries a message meant for the user; other failures show their
			// class, message and top stack frame, and all of these branches return null.
			JOptionPane.showMessageDialog(null, ex.getMessagemAmigavel());
			return null;
		} catch (Exception ex) {
			// The dialog text is the exception class and message, then the class, method and line
			// of the first stack frame.
			JOptionPane
					.showMessageDialog(
							null,
							ex.getClass().getName()
									+ " : "
									+ ex.getMessage()
									+ "\n"
									+ " pilha "
									+ ex.getStackTrace()[0].getClassName()
									+ " method "
									+ ex.getStackTrace()[0].getMethodName()
									+ " : linha "
									+ ex.getStackTrace()[0].getLineNumber());
			return null;
		} catch (Throwable ex) {
			JOptionPane
					.showMessageDialog(
							null,
							ex.getClass().getName()
									+ " : "
									+ ex.getMessage()
									+ "\n"
									+ " pilha "
									+ ex.getStackTrace()[0].getClassName()
									+ " method "
									+ ex.getStackTrace()[0].getMethodName()
									+ " : linha "
									+ ex.getStackTrace()[0].getLineNumber());
			return null;
		}

	}
	
	/**
	 * Funcao para assinar arquivo sem a identificacao do usuario
	 * @param arquivo
	 * 			Arquivo a ser assinado
	 * @return O arquivo assinado em modelo Base64
	 * @throws Exception
	 * 			Excessao
	 */
	public String assinarArquivoLocal(String arquivo) throws Exception {
		try {
			// Same defaults as assinarArquivo, but nothing can override them because no parameter
			// map is read.
			operacao = new Operacao();
			operacao.setUsuario("SISTEMA");
			Date date = new Date();
			operacao.setCertificado(new Certificado());
			operacao.setExibicao("linear");
			operacao.getCertificado().setDataAssinatura(date);

			// Recuperando o certificado do usuario
			CertificadoControle controle = new CertificadoControle();
			operacao.getCertificado().setUsuario(operacao.getUsuario());
			List<ICertificado> lista = null;

			// Recuperado o token ou smart card do usuario
			if (operacao.getCertificado().getChavePrivada() == null) {
				String nomeSO = System.getProperty("os.name");
				if (nomeSO.contains(new StringBuffer("Windows"))) {
					Date data = operacao.getCertificado().getDataAssinatura();
					lista = controle.listarCertificados();
					if (lista == null)
						return null;
					else if (lista.size() == 0) {
						JOptionPane
								.showMessageDialog(null, "Não existe certificado digital no seu computador! ");
						return null;
					} else {
						// setModal(true) makes setVisible block until the dialog closes, so no
						// polling loop is needed before reading the selection.
						JListaCertificados frmListaCertificados = new JListaCertificados();
						frmListaCertificados.setModal(true);
						frmListaCertificados.setListaCertificados(lista);
						frmListaCertificados.setLocationRelativeTo(null);
						frmListaCertificados.preencherTabela();
						frmListaCertificados.setVisible(true);
						// A null selection means the dialog closed without a choice, and the
						// method returns null.
						if (frmListaCertificados.getCertificadoSelecionado() == null)
							return null;
						else {
							operacao.setCertificado(frmListaCertificados
									.getCertificadoSelecionado());
							operacao.getCertificado().setDataAssinatura(data);
							operacao.getCertificado().setUsuario(operacao.getUsuario());
						}
					}
				} else {
					controle.carregarDadosCertificado(operacao.getCertificado(), true);
				}

				controle.validarCertificado(operacao.getCertificado(), true);
			}

			// Unlike assinarArquivo, the arquivo parameter is not set to null here.
			StringBuffer entrada = new StringBuffer(arquivo);
			operacao.getCertificado().setArquivoEntrada(
					AppletSefazUtil.decodificarArquivo(entrada));
			entrada = null;
			AssinaturaControle assinatura = new AssinaturaControle();
			assinatura.setAliasCertificado(getAliasCertificado());
			byte[] assinado = null;
			assinado = assinatura.assinarPdf(operacao);
			setAliasCertificado(assinatura.getAliasCertificado());
			StringBuffer retorno = AppletSefazUtil.codificarArquivo(assinado);
			
			// Removendo o provider caso o SO seja windows
			String nomeSO = System.getProperty("os.name");
			if (nomeSO.contains(new StringBuffer("Windows"))) {
				for (ICertificado aux : lista) {
					aux.setKeyStore(null);
				}
				operacao.getCertificado().setKeyStore(null);
				Security.removeProvider("SunMSCAPI");
			}
			
			// The operation, signed bytes and controller are set to null before returning; only
			// the encoded result is kept.
			operacao = null;
			assinado = null;
			assinatura = null;
			return retorno.toString();
		} catch (AppletException ex) {
			// Each handler here also prints the stack trace to standard error before showing the
			// dialog.
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getMessagemAmigavel());
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane
					.showMessageDialog(
							null,
							ex.getClass().getName()
									+ " : "
									+ ex.getMessage()
									+ "\n"
									+ " pilha "
									+ ex.getStackTrace()[0].getClassName()
									+ " method "
									+ ex.getStackTrace()[0].getMethodName()
									+ " : linha "
									+ ex.getStackTrace()[0].getLineNumber());
			return null;
		} catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane
					.showMessageDialog(
							null,
							ex.getClass().getName()
									+ " : "
									+ ex.getMessage()
									+ "\n"
									+ " pilha "
									+ ex.getStackTrace()[0].getClassName()
									+ " method "
									+ ex.getStackTrace()[0].getMethodName()
									+ " : linha "
									+ ex.getStackTrace()[0].getLineNumber());
			return null;
		}

	}
}
