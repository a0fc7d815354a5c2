/*
 * Handles one document per run on whichever thread executes it: it downloads the file into the
 * ArquivoForm, signs it as a PDF with the given operation, and uploads the signed bytes encoded as
 * web-safe Base64. Each large byte or text field on the form is set to null once it has been used.
 * A shared status counter is advanced only after the upload succeeds. Any exception skips the
 * remaining steps and is shown in a dialog that names the file, the exception, and the class,
 * method and line where it was thrown.
 */
package br.com.welravio.plugin.assinador.util;

import br.com.welravio.applet.controle.AssinaturaControle;
import br.com.welravio.applet.negocio.IOperacao;
import br.com.welravio.trayicon.form.ArquivoForm;
import br.com.welravio.trayicon.util.Base64;
import br.com.welravio.trayicon.util.ConsultaServicoRest;
import br.com.welravio.trayicon.util.SinalizadorStatusProcessamento;

import javax.swing.JOptionPane;

public class ProcessadorArquivo implements Runnable {

	
	private IOperacao operacao;
	private ArquivoForm arquivo;
	
	
	
	public ProcessadorArquivo(IOperacao operacao, ArquivoForm arquivo) {
		super();
		this.operacao = operacao;
		this.arquivo = arquivo;
	}


	@Override
	public void run() {
		ConsultaServicoRest consulta = new ConsultaServicoRest();
		try {
			// tenta baixar os documentos.
			consulta.downloadArquivos(arquivo);
			// tenta assinar o documento.
			AssinaturaControle assinatura = new AssinaturaControle();
			// Reads getArquivo after downloadArquivos, so the download must have filled in the
			// bytes by then.
			byte arquivoAssinado[] = assinatura.assinarPdfLote(operacao, arquivo.getArquivo());
			// Removes the unsigned bytes from the form before the upload.
			arquivo.setArquivo(null);
			// tenta enviar o documento assinado.
			arquivo.setConteudoArquivo(Base64.encodeWebSafe(arquivoAssinado, true));
			consulta.enviarArquivo(arquivo);
			// Sets the encoded payload to null once it has been sent, so the form no longer holds
			// it.
			arquivo.setConteudoArquivo(null);			
			SinalizadorStatusProcessamento.incrementarStatus();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A null parent shows the dialog without an owner window; the report uses only the
			// first stack frame.
			JOptionPane.showMessageDialog(null,
					"Erro ao tentar processar o documento de numero: " + arquivo.getNomeArquivo() + " => "
							+ ex.getClass().getName() + " : " + ex.getMessage() + "\n pilha "
							+ ex.getStackTrace()[0].getClassName() + " method "
							+ ex.getStackTrace()[0].getMethodName() + " : linha "
							+ ex.getStackTrace()[0].getLineNumber());
		}
		
	}

}
