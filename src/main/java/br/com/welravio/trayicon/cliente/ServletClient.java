/*
 * Registers this client with two HTTP endpoints and then polls both for signing jobs. The
 * constructor posts a JSON "registrar" message carrying the tray's unique code to uri and then to
 * uriCred. When both replies are "sucesso" and the reported version agrees with VERSAO_ASSINADOR,
 * it marks itself connected and starts a ThreadCliente that calls verificarRequisicao and
 * verificarRequisicaoCredenciamento in turn. Each poll posts "consultar". A reply with operation
 * "1" is signed through Assinatura and posted back as "retorno". On Windows the process then
 * launches reiniciar.jar and exits.
 */
package br.com.welravio.trayicon.cliente;

import br.com.welravio.trayicon.form.MensagemClienteForm;
import br.com.welravio.trayicon.main.TrayIconAssinador;
import br.com.welravio.trayicon.util.Assinatura;
import br.com.welravio.trayicon.util.ConstantesAssinadorCliente;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.awt.TrayIcon;
import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ServletClient {
	/**
	 * Compared as a decimal string with the version the server reports on registration. Only "2",
	 * or an absent or empty value, lets the client connect.
	 */
	private final long VERSAO_ASSINADOR = 2L;

	private TrayIconAssinador tray;
	private final String uri = ConstantesAssinadorCliente.URL_SERVIDOR;
	private final String uriCred = ConstantesAssinadorCliente.URL_SERVIDOR_CREDENCIAMENTO;
	private boolean conectado;
	/**
	 * Certificate alias map given to each Assinatura before signing and read back afterwards, so
	 * whatever the signer stores there carries over to later polls on either endpoint.
	 */
	private HashMap<String, String> aliasCertificado = new HashMap<String, String>();
	/**
	 * Polling thread; it stays null when registration does not succeed, which pararRequisicoes
	 * checks for.
	 */
	private Thread thread;

	public HashMap<String, String> getAliasCertificado() {
		return aliasCertificado;
	}

	public void setAliasCertificado(HashMap<String, String> aliasCertificado) {
		this.aliasCertificado = aliasCertificado;
	}

	public TrayIconAssinador getTray() {
		return tray;
	}

	public ServletClient(TrayIconAssinador trayIconAssinador) throws Exception {
		this.tray = trayIconAssinador;
		this.conectado = false;

		MensagemClienteForm retorno = null;
		MensagemClienteForm retornoCred = null;
		// Starts true, so a network failure or a non-success reply skips the outdated-version exit
		// below and only leaves the client disconnected.
		boolean versaoAtualizada = true;
		try {
			MensagemClienteForm msg = new MensagemClienteForm();
			msg.setOperacao("registrar");
			msg.setValor(this.tray.getCodigoUnico());

			ObjectMapper mapper = new ObjectMapper();
			String msgString = mapper.writeValueAsString(msg);

			try {
				// Both requests send the same JSON in the form field "requisicao" and parse the
				// response body text as JSON. An exception here is only printed, and registration
				// goes on with whatever replies were parsed before it.
				Document doc = Jsoup.connect(this.uri).data("requisicao", msgString).userAgent("Mozilla").timeout(50000).ignoreContentType(true).post();
				String retornoMsg = doc.body().text();
				retorno = mapper.readValue(retornoMsg, MensagemClienteForm.class);

				doc = Jsoup.connect(this.uriCred).data("requisicao", msgString).userAgent("Mozilla").timeout(50000).ignoreContentType(true).post();
				retornoMsg = doc.body().text();
				retornoCred = mapper.readValue(retornoMsg, MensagemClienteForm.class);
			} catch (Exception ex) {
				System.out.println(ex);
			}
			if ((retorno != null) && (retorno.getOperacao().equals("sucesso"))
					&& (retornoCred.getOperacao().equals("sucesso"))) {
				versaoAtualizada = true;
				// O servidor informa a versão esperada do assinador
				if ((retorno.getValor() != null) && (!retorno.getValor().equals(""))) {
					// Example: the server returns "2", and String.valueOf(2L) is "2", so the
					// client connects. A return of "3" or "2.0" sets versaoAtualizada false.
					versaoAtualizada = String.valueOf(VERSAO_ASSINADOR).equals(retorno.getValor());
				}
				if (versaoAtualizada) {
					this.tray.getTrayIcon().displayMessage("Conectado!", "Você está conectado na SEFAZ-PI",
							TrayIcon.MessageType.INFO);
					this.conectado = true;
					this.thread = new ThreadCliente(this);
					this.thread.start();
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.getLocalizedMessage());
			this.conectado = false;
		}
		// Reached only when a non-empty version was reported and it differs. The modal dialog
		// blocks until dismissed, then the JVM exits.
		if (!versaoAtualizada) {
			this.conectado = false;
			JOptionPane.showMessageDialog(null,
					"Você está com uma versão desatualizada do Autenticador/Assinador de documentos da SEFAZ-PI.\nPor favor, entre no portal da e-AGEAT e baixe a nova versão e desinstale a versão atual.");
			System.exit(0);
			throw new Exception("Versão desatualizada");
		}
	}

	public boolean isConectado() {
		return this.conectado;
	}

	/**
	 * Interrupting makes a pending sleep or blocked call in ThreadCliente throw. Does nothing if
	 * no thread was ever started.
	 */
	public void pararRequisicoes() {
		if (this.thread != null) {
			this.thread.interrupt();
		}
	}

	/**
	 * Polls uri once: posts "consultar" with the unique code, and when the reply's operation is
	 * "1" signs its valor using its parametros. maxBodySize(0) lets jsoup read a reply of any
	 * size. Exceptions reach ThreadCliente, which stops polling on the first one.
	 */
	public void verificarRequisicao() throws Exception {
		try {
			MensagemClienteForm msg = new MensagemClienteForm();
			msg.setOperacao("consultar");
			msg.setValor(this.tray.getCodigoUnico());

			ObjectMapper mapper = new ObjectMapper();
			String msgString = mapper.writeValueAsString(msg);

			Document doc = Jsoup.connect(this.uri).data("requisicao", msgString).userAgent("Mozilla").maxBodySize(0).timeout(60000).ignoreContentType(true).post();
			String retornoMsg = doc.body().text();
			MensagemClienteForm retorno = mapper.readValue(retornoMsg, MensagemClienteForm.class);

			MensagemClienteForm msgRetorno = null;
			if (retorno != null) {
				boolean confirmaEnvio = false;
				if (retorno.getOperacao().equals("1")) {
					this.tray.getTrayIcon().displayMessage("Assinatura Digital!",
							"A e-AGEAT solicitou a autenticação/assinatura de um documento.", TrayIcon.MessageType.INFO);
					Assinatura assinatura = new Assinatura();
					assinatura.setAliasCertificado(getAliasCertificado());
					String arquivoAssinado = assinatura.assinarArquivo(retorno.getValor(), retorno.getParametros());
					setAliasCertificado(assinatura.getAliasCertificado());
					// A null result from the signer means nothing is sent back for this request
					// and no restart happens.
					if (arquivoAssinado != null) {
						msgRetorno = new MensagemClienteForm();
						msgRetorno.setOperacao("retorno");
						msgRetorno.setValor(arquivoAssinado);
						msgRetorno.setIdCliente(this.tray.getCodigoUnico());
						confirmaEnvio = true;
					}
					assinatura = null;
				}
				if (retorno.getOperacao().equals("2")) {
				}
				if (confirmaEnvio) {
					String msgRetornoString = mapper.writeValueAsString(msgRetorno);

					// The reply to the signed-content post is not read. A failure here throws
					// before the restart below.
					Jsoup.connect(this.uri).data("requisicao", msgRetornoString).userAgent("Mozilla").timeout(60000).ignoreContentType(true).post();
					// No Windows o assinador é reiniciado após o envio do documento assinado
					String nomeSO = System.getProperty("os.name");
					// On Windows, the working directory path is turned into a command that runs
					// reiniciar.jar through cmd, with the path quoted. The JVM exits after a
					// two-second pause.
					if (nomeSO.contains(new StringBuffer("Windows"))) {
						// Example: working directory C:\App becomes C:/App/reiniciar.jar, giving
						// the command cmd /c java -jar "C:/App/reiniciar.jar".
						String caminho = new File("").getAbsolutePath();
						caminho = caminho.replace("\\", "/");
						caminho = caminho + "/reiniciar.jar";
						if (nomeSO.contains(new StringBuffer("Windows"))) {
							caminho = "cmd /c java -jar \"" + caminho + "\"";
						} else {
							caminho = "java -jar " + caminho;
						}
						Runtime.getRuntime().exec(caminho);
						Thread.sleep(2000L);
						System.exit(0);
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Same cycle as verificarRequisicao, run against uriCred. It uses a ten-minute read timeout
	 * (600000 ms) instead of one minute, and shows no tray notice before signing.
	 */
	public void verificarRequisicaoCredenciamento() throws Exception {
		try {
			MensagemClienteForm msg = new MensagemClienteForm();
			msg.setOperacao("consultar");
			msg.setValor(this.tray.getCodigoUnico());

			ObjectMapper mapper = new ObjectMapper();
			String msgString = mapper.writeValueAsString(msg);

			Document doc = Jsoup.connect(this.uriCred).data("requisicao", msgString).userAgent("Mozilla").maxBodySize(0).timeout(600000).ignoreContentType(true).post();
			String retornoMsg = doc.body().text();
			MensagemClienteForm retorno = mapper.readValue(retornoMsg, MensagemClienteForm.class);

			MensagemClienteForm msgRetorno = null;
			if (retorno != null) {
				boolean confirmaEnvio = false;
				if (retorno.getOperacao().equals("1")) {
					Assinatura assinatura = new Assinatura();
					assinatura.setAliasCertificado(getAliasCertificado());
					String arquivoAssinado = assinatura.assinarArquivo(retorno.getValor(), retorno.getParametros());
					setAliasCertificado(assinatura.getAliasCertificado());
					if (arquivoAssinado != null) {
						msgRetorno = new MensagemClienteForm();
						msgRetorno.setOperacao("retorno");
						msgRetorno.setValor(arquivoAssinado);
						msgRetorno.setIdCliente(this.tray.getCodigoUnico());
						confirmaEnvio = true;
					}
					assinatura = null;
				}
				if (retorno.getOperacao().equals("2")) {
				}
				if (confirmaEnvio) {
					String msgRetornoString = mapper.writeValueAsString(msgRetorno);

					Jsoup.connect(this.uriCred).data("requisicao", msgRetornoString).userAgent("Mozilla").timeout(60000).ignoreContentType(true).post();
					String nomeSO = System.getProperty("os.name");
					if (nomeSO.contains(new StringBuffer("Windows"))) {
						String caminho = new File("").getAbsolutePath();
						caminho = caminho.replace("\\", "/");
						caminho = caminho + "/reiniciar.jar";
						if (nomeSO.contains(new StringBuffer("Windows"))) {
							caminho = "cmd /c java -jar \"" + caminho + "\"";
						} else {
							caminho = "java -jar " + caminho;
						}
						Runtime.getRuntime().exec(caminho);
						Thread.sleep(2000L);
						System.exit(0);
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	@SuppressWarnings("unused")
	private void salvarArquivo(String caminho, String conteudo) throws Exception {
		File file = new File(caminho);
		if (file.exists()) {
			file.delete();
			file.createNewFile();
		}
		FileWriter fileWriter = new FileWriter(file);
		fileWriter.write(conteudo);
		fileWriter.flush();
		fileWriter.close();
	}

	@SuppressWarnings("unused")
	private void openWebpage(String url) {
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if ((desktop != null) && (desktop.isSupported(Desktop.Action.BROWSE))) {
			try {
				URI uri = new URL(url).toURI();
				desktop.browse(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
