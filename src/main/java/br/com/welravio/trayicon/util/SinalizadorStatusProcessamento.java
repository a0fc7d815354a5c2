package br.com.welravio.trayicon.util;

import br.com.welravio.trayicon.main.TrayIconAssinador;
import br.com.welravio.trayicon.view.IAssinaturaLoteView;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * <p> Realiza o controle do progresso de processamento de documentos assinados digitalmente. </p>	
 */
public class SinalizadorStatusProcessamento {

	
	/** Quantidade máxima a ser processada. */
	private static int qtdTotal;
	
	/** O rótulo do componente label. */
	private static JLabel label;
	
	/** A barra de progresso. */
	private static JProgressBar barra;
	
	/** The qtd atual. */
	private static int qtdAtual;
	
	/** The protocolo. */
	private static String protocolo;
	
	/** The frame. */
	private static IAssinaturaLoteView frame;
	
	/**
	 * Iniciar valores.
	 *
	 * @param frame the frame
	 * @param total the total
	 * @param label the label
	 * @param barra the barra
	 * @param protocolo the protocolo
	 */
	public static void iniciarValores(IAssinaturaLoteView frame,int total,
		JLabel label, JProgressBar barra, String protocolo){
		// All state is static, so only one batch is tracked at a time. This must run before
		// incrementarStatus, which uses label and barra.
		SinalizadorStatusProcessamento.frame = frame;
		SinalizadorStatusProcessamento.qtdTotal = total;
		SinalizadorStatusProcessamento.label = label;
		SinalizadorStatusProcessamento.barra = barra;
		SinalizadorStatusProcessamento.qtdAtual = 0;
		SinalizadorStatusProcessamento.barra.setValue(0);
		SinalizadorStatusProcessamento.barra.setMaximum(total);
		SinalizadorStatusProcessamento.protocolo = protocolo;		
		SinalizadorStatusProcessamento.label.setText(qtdAtual+" de "+
			qtdTotal+" arquivos enviados");
	}
	
	/**
	 * Incrementar status.
	 */
	public static synchronized void incrementarStatus(){
		SinalizadorStatusProcessamento.qtdAtual++;
		if(SinalizadorStatusProcessamento.qtdAtual > SinalizadorStatusProcessamento.qtdTotal){			
			SinalizadorStatusProcessamento.qtdAtual = SinalizadorStatusProcessamento.qtdTotal;			
		}
		SinalizadorStatusProcessamento.label.setText(
			SinalizadorStatusProcessamento.qtdAtual+" de "+
					SinalizadorStatusProcessamento.qtdTotal+" arquivos enviados");
		SinalizadorStatusProcessamento.barra.setValue(
			SinalizadorStatusProcessamento.qtdAtual);
		if(TrayIconAssinador.isDebugar()) {
			System.out.println(SinalizadorStatusProcessamento.class.getName());
			System.out.println(SinalizadorStatusProcessamento.qtdAtual+" de "+
					SinalizadorStatusProcessamento.qtdTotal+" arquivos enviados");
		}
		
		// Because of the clamp, each call after the total is reached comes here again. With a
		// total of 0, the first call already confirms.
		if(SinalizadorStatusProcessamento.qtdAtual ==
			SinalizadorStatusProcessamento.qtdTotal){
			/*Confirma o envio dos arquivos*/			
			ConsultaServicoRest fachada = new ConsultaServicoRest();
			try{
				fachada.confirmarLote(protocolo);
				// Set only when confirmarLote succeeds. The window is closed either way.
				frame.setConfirmaAssinatura(true);
			}catch(Exception ex){
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null,ex.getClass().getName()+" : "+ex.getMessage()+"\n pilha "+
					ex.getStackTrace()[0].getClassName()+" method "+
					ex.getStackTrace()[0].getMethodName()+" : linha "+
					ex.getStackTrace()[0].getLineNumber());
			}
			
			frame.setFechado(true);
			
			frame.dispose();
		}
	}
}
