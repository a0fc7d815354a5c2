/*
 * Signs PDF documents with a digital certificate, taking either encoded file content, a file path,
 * or a batch protocol shown in a window. Each public method builds a fresh operation with defaults
 * and lets the caller's parameter map override them through carregarInformacoesParametros. It then
 * gets a certificate: on Windows the user picks one from a list, elsewhere its data is loaded in
 * place. The certificate is validated and the operation handed to AssinaturaControle or the batch
 * view. The alias map is the only state kept between calls; errors are shown in dialogs and become
 * a null or false result instead of propagating.
 */
package br.com.welravio.plugin.assinador.util;

import br.com.welravio.applet.controle.AssinaturaControle;
import br.com.welravio.applet.controle.CertificadoControle;
import br.com.welravio.applet.excecao.AppletException;
import br.com.welravio.applet.negocio.Certificado;
import br.com.welravio.applet.negocio.ICertificado;
import br.com.welravio.applet.negocio.IOperacao;
import br.com.welravio.applet.negocio.Operacao;
import br.com.welravio.applet.util.AppletSefazUtil;
import br.com.welravio.trayicon.main.TrayIconAssinador;
import br.com.welravio.trayicon.util.JFrameListaCertificados;
import br.com.welravio.trayicon.view.IAssinaturaLoteView;

import java.awt.Dimension;
import java.io.File;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Assinatura {

	/**
	 * Operation for the call in progress; every public method replaces it at the start and sets it
	 * to null once it has finished successfully.
	 */
	private IOperacao operacao;

	/**
	 * Certificate aliases carried across signing calls: given to each AssinaturaControle before it
	 * signs and replaced by that controller's map afterwards, so later calls see what earlier ones
	 * stored.
	 */
	private HashMap<String, String> aliasCertificado = new HashMap<String, String>();
	
	public HashMap<String, String> getAliasCertificado() {
		return aliasCertificado;
	}

	public void setAliasCertificado(HashMap<String, String> aliasCertificado) {
		this.aliasCertificado = aliasCertificado;
	}

	/**
	 * Copies each recognised key of the map onto the operation as a plain string, without checking
	 * it; keys that are absent leave the defaults set by the caller in place. Callers attach the
	 * certificate before calling this, because the "data" key writes the signing date into it.
	 */
	private void carregarInformacoesParametros(IOperacao operacao,
			HashMap<String, String> parametros) {

		if (parametros.containsKey("marginx")) {
			operacao.setMargemx(parametros.get("marginx"));
		}

		if (parametros.containsKey("marginy")) {
			operacao.setMargemy(parametros.get("marginy"));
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
			operacao.setMatricula(parametros
					.get("matricula"));
		}

		if (parametros.containsKey("usuario")) {
			operacao.setUsuario(parametros.get("usuario"));
		}

		if (parametros.containsKey("orientacao")) {
			operacao.setOrientacao(parametros
					.get("orientacao"));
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

				// Datas com mais de 14 caracteres incluem milissegundos
				if (data.length() > 14) {
					formato = "ddMMyyyyHHmmssSSS";
				} else {
					formato = "ddMMyyyyHHmmss";
				}

				// A value that fails to parse is only printed by the catch below, so the signing
				// date keeps the value set earlier, which in the public methods is the current
				// time.
				Date date = new SimpleDateFormat(formato).parse(data);

				operacao.getCertificado().setDataAssinatura(date);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		if (parametros.containsKey("pagina")) {
			operacao
					.setPaginaAssinatura(parametros
							.get("pagina"));
		}
		if (parametros.containsKey("exibicao")) {
			operacao
					.setExibicao(parametros.get("exibicao"));
		}

		if (parametros.containsKey("cargo")) {
			operacao.setCargo(parametros.get("cargo"));
		}
	}

	/**
	 * Assina um arquivo PDF recebido codificado e retorna o arquivo assinado
	 * tambem codificado.
	 * 
	 * @param arquivo arquivo codificado a ser assinado
	 * @param parametros parametros de exibicao da assinatura
	 * @return arquivo assinado codificado, ou null em caso de erro ou cancelamento
	 */

	public String assinarArquivo(String arquivo, HashMap<String, String> parametros)
			throws Exception {
		// Delegates with a count of one, so the content is signed a single time.
		return assinarArquivo(arquivo, parametros, 1);
	}
	
	/**
	 * Decodes the content, signs it quantidadeAssinaturas times and returns the encoded result. It
	 * returns null when no certificate list comes back, the list is empty, nothing is chosen, or
	 * an error was shown in a dialog. A count of zero or less still signs once.
	 */
	public String assinarArquivo(String arquivo, HashMap<String, String> parametros,int quantidadeAssinaturas)
	throws Exception {		
		try {
			
			// Defaults are set before the parameters are read, so the map can override the user,
			// the display mode and the signing date.
			this.operacao = new Operacao();

			this.operacao.setUsuario("SISTEMA");
			
			Date date = new Date();
			this.operacao.setCertificado(new Certificado());
			this.operacao.setExibicao("linear");
			this.operacao.getCertificado().setDataAssinatura(date);

			this.carregarInformacoesParametros(this.operacao, parametros);
				
			CertificadoControle controle = new CertificadoControle();
			List<ICertificado> lista = null;
			// Selection and validation happen only while the certificate has no private key.
			if (this.operacao.getCertificado().getChavePrivada() == null) {

				String nomeSO = System.getProperty("os.name");
				// Passing a StringBuffer to contains works on any CharSequence, so any operating
				// system name that includes "Windows" takes this branch.
				if (nomeSO.contains(new StringBuffer("Windows"))) {
					// No Windows o usuario escolhe o certificado em uma lista
					Date data = this.operacao.getCertificado().getDataAssinatura();
					lista = controle.listarCertificados();
					if(lista == null){
						return null;
					}
					if(lista.size() == 0){
						
						// showOptionDialog returns the index of the pressed button. "Sim" is index
						// 0, which equals YES_OPTION and triggers the restart. "Não" (index 1, the
						// default) or closing the dialog (-1) falls through and returns null.
						String [] options = {"Sim","Não"};
						int response = JOptionPane.showOptionDialog(null, "Não foi encontrado certificado digital no seu computador.\n"+
							"Se o token já estiver inserido no seu computador, você pode reiniciar o assinador para solucionar o problema.\nDeseja reiniciar?",
							"Aviso",JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[1]);	
						
						if(response == JOptionPane.YES_OPTION){
							// The path is the working directory with backslashes turned into
							// forward slashes plus reiniciar.jar. Inside this Windows branch the
							// cmd /c form with a quoted path is the one built.
							String caminho = new File("").getAbsolutePath();
							caminho = caminho.replace("\\", "/");
							caminho = caminho + "/reiniciar.jar";
							if(nomeSO.contains(new StringBuffer("Windows"))){
									caminho = "cmd /c java -jar \""+caminho+"\"";									
							}
							else{
								caminho = "java -jar "+caminho;
							}
							// Starts the restart jar, waits two seconds, then ends the JVM, so
							// this call never returns on that path.
							Runtime.getRuntime().exec(caminho);
							Thread.sleep(2000);
							System.exit(0);
						}
						
						return null;
					}
					// The selection is cleared before the frame is shown, so only a choice made in
					// this window can be read once it closes.
					JFrameListaCertificados frmListaCertificados = new JFrameListaCertificados();
					frmListaCertificados.getFrame().setListaCertificados(lista);
					frmListaCertificados.getFrame().setLocationRelativeTo(null);
					frmListaCertificados.getFrame().setCertificadoSelecionado(null);
					frmListaCertificados.getFrame().preencherTabela();
					frmListaCertificados.getFrame().setUndecorated(true);
					frmListaCertificados.getFrame().getRootPane().setWindowDecorationStyle(JRootPane.NONE);
					frmListaCertificados.getFrame().setVisible(true);
					// Aguarda o usuario fechar a janela de selecao
					while(!frmListaCertificados.getFrame().isFechado()){
						// Blocks the calling thread and polls every six seconds, so control can
						// return up to six seconds after the window is closed.
						Thread.sleep(6000);
					}
					// A closed window with no selection counts as a cancel and yields null.
					if(frmListaCertificados.getFrame().getCertificadoSelecionado() == null){
						return null;
					}
					this.operacao.setCertificado(frmListaCertificados.getFrame().getCertificadoSelecionado());
					this.operacao.getCertificado().setDataAssinatura(data);
					this.operacao.getCertificado().setUsuario(this.operacao.getUsuario());
				} else {
					// Outside Windows no list is offered; the certificate's data is loaded into
					// the existing object instead.
					controle.carregarDadosCertificado(this.operacao.getCertificado(), true);
				}
				
			this.operacao.getCertificado().setUsuario(this.operacao.getUsuario());
			// An AppletException thrown by validation is caught below, and its friendly message is
			// shown in a dialog.
			controle.validarCertificado(this.operacao.getCertificado(),false);
			}
			
			
			// The content is copied into a buffer and the parameter reference is dropped before
			// decoding, so the original String is no longer held while the decoded bytes are
			// built.
			StringBuffer entrada = new StringBuffer(arquivo);
			arquivo = null;
			System.gc();
			
			this.operacao.getCertificado().setArquivoEntrada(AppletSefazUtil.decodificarArquivo(entrada));	
			AssinaturaControle assinatura  = new AssinaturaControle();
			assinatura.setAliasCertificado(this.getAliasCertificado());
			
			StringBuffer retorno = null;		
			byte[] assinado = null;
			// The first signature is applied here. Each loop pass then feeds the previous output
			// back in as input with the alias map reapplied, so a count of 3 gives three stacked
			// signatures.
			assinado = assinatura.assinarPdf(this.operacao);
			if(quantidadeAssinaturas > 1){
				for(int i = 1;i < quantidadeAssinaturas;i++){
					this.operacao.getCertificado().setArquivoEntrada(assinado);
					assinatura.setAliasCertificado(this.getAliasCertificado());
					assinado = assinatura.assinarPdf(this.operacao);
				}
			}
			// The controller's alias map is kept so that the next call starts from it.
			this.setAliasCertificado(assinatura.getAliasCertificado());
			retorno = AppletSefazUtil.codificarArquivo(assinado);
			assinado = null;
			System.gc();
			
			String nomeSO = System.getProperty("os.name");
			// On Windows the key stores of the listed and chosen certificates are released and the
			// SunMSCAPI provider is removed after signing.
			if(nomeSO.contains(new StringBuffer("Windows"))){
				
				for(ICertificado aux:lista){
					aux.setKeyStore(null);
				}
				this.operacao.getCertificado().setKeyStore(null);
				Security.removeProvider("SunMSCAPI");
			}
			
			entrada = null;
			this.operacao = null;
			// The encoded buffer is turned into the returned string before the references to it
			// are dropped.
			String strRetorno = retorno.toString();
			retorno = null;
			System.gc();
			
			return strRetorno;
						
		} catch (AppletException ex) {
			ex.printStackTrace();
			// The friendly message is shown wrapped by word in a 300×400 scroll pane; message type
			// 0 is an error dialog. Execution then reaches the final return of null.
			JTextArea textArea = new JTextArea(ex.getMessagemAmigavel());
			JScrollPane scrollPane = new JScrollPane(textArea);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			scrollPane.setPreferredSize(new Dimension(300,400));
	
			JOptionPane.showMessageDialog(null, scrollPane,
					"Mensagem", 0);
				
		} catch (Exception ex) {
			ex.printStackTrace();
			// Shows the exception class, its message and the class, method and line of the top
			// stack frame.
			JOptionPane.showMessageDialog(null, ex.getClass().getName()+" : " + ex.getMessage()+"\n"
					+ " pilha " + ex.getStackTrace()[0].getClassName()+ " method "+ ex.getStackTrace()[0].getMethodName()
					+" : linha " +ex.getStackTrace()[0].getLineNumber());
		} catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getClass().getName()+" : " + ex.getMessage()+"\n"
					+ " pilha " + ex.getStackTrace()[0].getClassName()+ " method "+ ex.getStackTrace()[0].getMethodName()
					+" : linha " +ex.getStackTrace()[0].getLineNumber());
		}
		// Reached only after one of the catch blocks above has shown an error.
		return null;
	}
	
	/**
	 * Signs the file named by the path and returns the result encoded by
	 * codificarArquivoIndividual, or null in the same cases as assinarArquivo. Certificate
	 * selection and validation are the same as there.
	 */
	public String assinarArquivoIndividual(String pathArquivo, HashMap<String, String> parametros,int quantidadeAssinaturas)
	throws Exception {

		if(TrayIconAssinador.isDebugar()){
			System.out.println("br.com.welravio.plugin.assinador.util.Assinatura.assinarArquivoIndividual(String, HashMap<String, String>, int) pathArquivo "+pathArquivo);
		}

		try {
			
			this.operacao = new Operacao();

			this.operacao.setUsuario("SISTEMA");
			
			Date date = new Date();
			this.operacao.setCertificado(new Certificado());
			this.operacao.setExibicao("linear");
			this.operacao.getCertificado().setDataAssinatura(date);

			this.carregarInformacoesParametros(this.operacao, parametros);
				
			CertificadoControle controle = new CertificadoControle();
			List<ICertificado> lista = null;
			if (this.operacao.getCertificado().getChavePrivada() == null) {

				String nomeSO = System.getProperty("os.name");
				if (nomeSO.contains(new StringBuffer("Windows"))) {
					// No Windows o usuario escolhe o certificado em uma lista
					Date data = this.operacao.getCertificado().getDataAssinatura();
					lista = controle.listarCertificados();
					if(lista == null){
						return null;
					}
					if(lista.size() == 0){
						
						String [] options = {"Sim","Não"};
						int response = JOptionPane.showOptionDialog(null, "Não foi encontrado certificado digital no seu computador.\n"+
							"Se o token já estiver inserido no seu computador, você pode reiniciar o assinador para solucionar o problema.\nDeseja reiniciar?",
							"Aviso",JOptionPane.DEFAULT_OPTION,JOptionPane.PLAIN_MESSAGE,null,options,options[1]);	
						
						if(response == JOptionPane.YES_OPTION){
							String caminho = new File("").getAbsolutePath();
							caminho = caminho.replace("\\", "/");
							caminho = caminho + "/reiniciar.jar";
							if(nomeSO.contains(new StringBuffer("Windows"))){
									caminho = "cmd /c java -jar \""+caminho+"\"";									
							}
							else{
								caminho = "java -jar "+caminho;
							}
							Runtime.getRuntime().exec(caminho);
							Thread.sleep(2000);
							System.exit(0);
						}
						
						return null;
					}
					JFrameListaCertificados frmListaCertificados = new JFrameListaCertificados();
					frmListaCertificados.getFrame().setListaCertificados(lista);
					frmListaCertificados.getFrame().setLocationRelativeTo(null);
					frmListaCertificados.getFrame().setCertificadoSelecionado(null);
					frmListaCertificados.getFrame().preencherTabela();
					frmListaCertificados.getFrame().setUndecorated(true);
					frmListaCertificados.getFrame().getRootPane().setWindowDecorationStyle(JRootPane.NONE);
					frmListaCertificados.getFrame().setVisible(true);
					// Aguarda o usuario fechar a janela de selecao
					while(!frmListaCertificados.getFrame().isFechado()){
						Thread.sleep(6000);
					}
					if(frmListaCertificados.getFrame().getCertificadoSelecionado() == null){
						return null;
					}
					this.operacao.setCertificado(frmListaCertificados.getFrame().getCertificadoSelecionado());
					this.operacao.getCertificado().setDataAssinatura(data);
					this.operacao.getCertificado().setUsuario(this.operacao.getUsuario());
				} else {
					controle.carregarDadosCertificado(this.operacao.getCertificado(), true);
				}
				
			this.operacao.getCertificado().setUsuario(this.operacao.getUsuario());
			controle.validarCertificado(this.operacao.getCertificado(),false);
			}
			
			
			
			// The path goes on the certificate instead of decoded content, and the first signature
			// uses assinarPdfIndividual.
			this.operacao.getCertificado().setPathArquivo(pathArquivo);
			AssinaturaControle assinatura  = new AssinaturaControle();
			assinatura.setAliasCertificado(this.getAliasCertificado());
			
			String retornoIndividual = null;		
			byte[] assinado = null;
			assinado = assinatura.assinarPdfIndividual(this.operacao);
			if(quantidadeAssinaturas > 1){
				// Any extra passes take the previous output as input bytes and sign it with
				// assinarPdf.
				for(int i = 1;i < quantidadeAssinaturas;i++){
					this.operacao.getCertificado().setArquivoEntrada(assinado);
					assinatura.setAliasCertificado(this.getAliasCertificado());
					assinado = assinatura.assinarPdf(this.operacao);
				}
			}
			this.setAliasCertificado(assinatura.getAliasCertificado());
			retornoIndividual = AppletSefazUtil.codificarArquivoIndividual(assinado);
			assinado = null;
			System.gc();
			
			String nomeSO = System.getProperty("os.name");
			if(nomeSO.contains(new StringBuffer("Windows"))){
				
				for(ICertificado aux:lista){
					aux.setKeyStore(null);
				}
				this.operacao.getCertificado().setKeyStore(null);
				Security.removeProvider("SunMSCAPI");
			}
						
			this.operacao = null;
			System.gc();
			
			return retornoIndividual;
						
		} catch (AppletException ex) {
			ex.printStackTrace();
			JTextArea textArea = new JTextArea(ex.getMessagemAmigavel());
			JScrollPane scrollPane = new JScrollPane(textArea);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			scrollPane.setPreferredSize(new Dimension(300,400));
	
			JOptionPane.showMessageDialog(null, scrollPane,
					"Mensagem", 0);
				
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getClass().getName()+" : " + ex.getMessage()+"\n"
					+ " pilha " + ex.getStackTrace()[0].getClassName()+ " method "+ ex.getStackTrace()[0].getMethodName()
					+" : linha " +ex.getStackTrace()[0].getLineNumber());
		} catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getClass().getName()+" : " + ex.getMessage()+"\n"
					+ " pilha " + ex.getStackTrace()[0].getClassName()+ " method "+ ex.getStackTrace()[0].getMethodName()
					+" : linha " +ex.getStackTrace()[0].getLineNumber());
		}
		return null;
	}
	
	/**
	 * Selects and validates a certificate as the other methods do, then opens the batch view for
	 * the protocol and blocks until it closes. It returns whether the user confirmed there, and
	 * false when no certificate is available or chosen, or an error was shown.
	 */
	public boolean assinarLoteDocumentos(String protocolo,HashMap<String, String> parametros) throws Exception{
	
		if(TrayIconAssinador.isDebugar()){
			System.out.println("br.com.welravio.plugin.assinador.util.Assinatura.assinarLoteDocumentos(String, HashMap<String, String>)");
		}
		
		try {
			
			this.operacao = new Operacao();
			
			this.operacao.setUsuario("SISTEMA");
			
			Date date = new Date();
			this.operacao.setCertificado(new Certificado());
			this.operacao.setExibicao("linear");
			this.operacao.getCertificado().setDataAssinatura(date);

			this.carregarInformacoesParametros(this.operacao, parametros);
				
			CertificadoControle controle = new CertificadoControle();

			// The user is set before selection here; on Windows it is set again on the chosen
			// certificate.
			this.operacao.getCertificado().setUsuario(this.operacao.getUsuario());

			List<ICertificado> lista = null;
			if (this.operacao.getCertificado().getChavePrivada() == null) {

				String nomeSO = System.getProperty("os.name");
				if (nomeSO.contains(new StringBuffer("Windows"))) {
					// No Windows o usuario escolhe o certificado em uma lista
					Date data = this.operacao.getCertificado().getDataAssinatura();
					lista = controle.listarCertificados();
					if(lista == null){
						return false;
					}
					// Unlike the single-file methods, an empty list only shows a message; no
					// restart is offered.
					if(lista.size() == 0){					
						JOptionPane.showMessageDialog(null, "Não existe certificado digital no seu computador! ");
						return false;
					}
					JFrameListaCertificados frmListaCertificados = new JFrameListaCertificados();
					frmListaCertificados.getFrame().setListaCertificados(lista);
					frmListaCertificados.getFrame().setLocationRelativeTo(null);
					frmListaCertificados.getFrame().setCertificadoSelecionado(null);
					frmListaCertificados.getFrame().preencherTabela();
					frmListaCertificados.getFrame().setUndecorated(true);
					frmListaCertificados.getFrame().getRootPane().setWindowDecorationStyle(JRootPane.NONE);
					frmListaCertificados.getFrame().setVisible(true);
					// Aguarda o usuario fechar a janela de selecao
					while(!frmListaCertificados.getFrame().isFechado()){
						Thread.sleep(6000);
					}
					if(frmListaCertificados.getFrame().getCertificadoSelecionado() == null){
						return false;
					}
					this.operacao.setCertificado(frmListaCertificados.getFrame().getCertificadoSelecionado());
					this.operacao.getCertificado().setDataAssinatura(data);
					this.operacao.getCertificado().setUsuario(this.operacao.getUsuario());
				} else {
					controle.carregarDadosCertificado(this.operacao.getCertificado(), true);
				}
				// Validation here passes true, where the single-file methods pass false.
				controle.validarCertificado(this.operacao.getCertificado(),true);
			}
			
			
			boolean confirma = false;
			// The batch view receives the protocol and the prepared operation, including the
			// chosen certificate.
			IAssinaturaLoteView assinadorLote = new IAssinaturaLoteView(protocolo,this.operacao);
			assinadorLote.setLocationRelativeTo(null);
			assinadorLote.setVisible(true);
			// Aguarda o usuario fechar a janela de assinatura em lote
			while(!assinadorLote.isFechado()){
				// Polls every six seconds while the batch window is open, blocking the calling
				// thread.
				Thread.sleep(6000);
			}
			// The confirmation is read only after the window has closed.
			confirma = assinadorLote.isConfirmaAssinatura();
			String nomeSO = System.getProperty("os.name");
			if(nomeSO.contains(new StringBuffer("Windows"))){
				for(ICertificado aux:lista){
					aux.setKeyStore(null);
				}
				this.operacao.getCertificado().setKeyStore(null);
				Security.removeProvider("SunMSCAPI");
			}
			this.operacao = null;
			return confirma;
						
		} catch (AppletException ex) {
			ex.printStackTrace();
			// Here the friendly message goes into a plain dialog rather than a scroll pane.
			JOptionPane.showMessageDialog(null, ex.getMessagemAmigavel());

		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getClass().getName()+" : " + ex.getMessage()+"\n"
					+ " pilha " + ex.getStackTrace()[0].getClassName()+ " method "+ ex.getStackTrace()[0].getMethodName()
					+" : linha " +ex.getStackTrace()[0].getLineNumber());
		} catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, ex.getClass().getName()+" : " + ex.getMessage()+"\n"
					+ " pilha " + ex.getStackTrace()[0].getClassName()+ " method "+ ex.getStackTrace()[0].getMethodName()
					+" : linha " +ex.getStackTrace()[0].getLineNumber());
		}
		// Reached only after a caught error, so every failure reports false.
		return false;
		
	}
		

	
}
