/*
 * Keeps two WebSocket endpoints, one to URL_SERVIDOR and one to URL_SERVIDOR_CREDENCIAMENTO, and
 * handles each server message through validar. A "registro" message triggers a version check. On a
 * match the client replies "registrar" with the tray's unique code. On a mismatch it closes both
 * sessions, launches atualizador.jar and exits. A "1" message is signed and sent back as "inserir"
 * on the endpoint it came from; on Windows a restart through reiniciar.jar follows. The
 * constructor connects and starts a ThreadClientePingWebSocket.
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
import java.net.URI;
import java.net.URL;

import javax.swing.JOptionPane;

public class WebSocketClient {
	/**
	 * Compared as a string with the registration value. Only "5", or an absent or empty value,
	 * counts as current.
	 */
	private final long VERSAO_ASSINADOR = 5L;

	private TrayIconAssinador tray;
	private boolean conectado;
	private WebSocketClientEndpoint clientEndPointEageat;
	private WebSocketClientEndpoint clientEndPointCredenciamento;

	public WebSocketClientEndpoint getClientEndPointEageat() {
		return this.clientEndPointEageat;
	}

	public WebSocketClientEndpoint getClientEndPointCredenciamento() {
		return this.clientEndPointCredenciamento;
	}

	public boolean isConectado() {
		return this.conectado;
	}

	public WebSocketClient(TrayIconAssinador trayIconAssinador) throws Exception {
		this.tray = trayIconAssinador;
		this.conectado = false;
		conectar();
		new ThreadClientePingWebSocket(this).start();
		// Set once connecting and starting the ping thread return, before any "registro" message
		// has been handled. Later registrations may set it again or clear it.
		this.conectado = true;
	}

	public void conectar() throws Exception {
		conectar(true);
	}
	
	/**
	 * Replaces both endpoint fields with new connections. The flag is captured by both handlers
	 * and decides whether an accepted registration shows the tray notice. Each handler reads the
	 * endpoint field when a message arrives, so a reply goes on whichever endpoint is current at
	 * that moment.
	 */
	public void conectar(final boolean mostrarMensagemConectado) throws Exception {

		this.clientEndPointEageat = new WebSocketClientEndpoint(new URI(ConstantesAssinadorCliente.URL_SERVIDOR));
		this.clientEndPointEageat.addMessageHandler(new WebSocketClientEndpoint.MessageHandler() {
			public void handleMessage(String message) {
				try {
					validar(message, clientEndPointEageat, mostrarMensagemConectado);
				} catch (Exception ex) {
					// Errors from validar are not propagated to the endpoint; they are reported in
					// a modal dialog on the handler's thread.
					JOptionPane.showMessageDialog(null, "Erro: " + ex.getClass().getName() + " : " + ex.getMessage()
							+ "\n pilha " + ex.getStackTrace()[0].getClassName() + " method "
							+ ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
				}
			}
		});

		this.clientEndPointCredenciamento = new WebSocketClientEndpoint(
				new URI(ConstantesAssinadorCliente.URL_SERVIDOR_CREDENCIAMENTO));
		this.clientEndPointCredenciamento.addMessageHandler(new WebSocketClientEndpoint.MessageHandler() {
			public void handleMessage(String message) {
				try {
					validar(message, clientEndPointCredenciamento, mostrarMensagemConectado);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(null, "Erro: " + ex.getClass().getName() + " : " + ex.getMessage()
							+ "\n pilha " + ex.getStackTrace()[0].getClassName() + " method "
							+ ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber());
				}
			}
		});
	}

	/**
	 * Parses one server message as MensagemClienteForm and acts on its operation. ws is the
	 * endpoint that received the message and the one replies are sent on.
	 */
	public void validar(String msg, WebSocketClientEndpoint ws, boolean mostrarMensagemConectado) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		MensagemClienteForm retorno = mapper.readValue(msg, MensagemClienteForm.class);

		MensagemClienteForm msgRetorno = null;

		boolean versaoAtualizada = true;
		boolean confirmaEnvio = false;

		if (retorno != null) {
			if (retorno.getOperacao().equals("registro")) {
				versaoAtualizada = true;
				// O servidor informa a versão esperada do assinador
				if ((retorno.getValor() != null) && (!retorno.getValor().equals(""))) {
					// Example: a server value of "5" equals String.valueOf(5L), so the client
					// registers; "4" leads to the update path below.
					versaoAtualizada = String.valueOf(VERSAO_ASSINADOR).equals(retorno.getValor());
				}
				if (versaoAtualizada) {
					MensagemClienteForm msgRegistro = new MensagemClienteForm();
					msgRegistro.setOperacao("registrar");
					msgRegistro.setValor(this.tray.getCodigoUnico());

					String msgString = mapper.writeValueAsString(msgRegistro);
					ws.sendMessage(msgString);

					if (mostrarMensagemConectado) {
						this.tray.getTrayIcon().displayMessage("Conectado!", "Você está conectado na SEFAZ-PI",
								TrayIcon.MessageType.INFO);
					}
					this.conectado = true;
				} else if (!versaoAtualizada) {
					this.conectado = false;
					JOptionPane.showMessageDialog(null,
							"Você está com uma versão desatualizada do Autenticador/Assinador de documentos da SEFAZ-PI.\nA nova versão será instalada automaticamente após você clicar no botão \"OK\".");
					// Both endpoints are flagged with setAtualizar before their sessions are
					// closed. Each close ignores any exception, including one from a null session.
					if (this.clientEndPointEageat != null) {
						this.clientEndPointEageat.setAtualizar(true);
					}
					if (this.clientEndPointCredenciamento != null) {
						this.clientEndPointCredenciamento.setAtualizar(true);
					}
					try {
						this.clientEndPointEageat.userSession.close();
					} catch (Exception e) {
					}
					try {
						this.clientEndPointCredenciamento.userSession.close();
					} catch (Exception e) {
					}
					// Executa o atualizador e encerra esta instância
					String caminho = new File("").getAbsolutePath();
					caminho = caminho.replace("\\", "/");
					caminho = caminho + "/atualizador.jar";
					String nomeSO = System.getProperty("os.name");
					if (nomeSO.contains(new StringBuffer("Windows"))) {
						caminho = "cmd /c java -jar \"" + caminho + "\"";
					} else {
						caminho = "java -jar " + caminho;
					}
					Runtime.getRuntime().exec(caminho);

					// The two-second pause falls between launching the external process and
					// exiting this JVM.
					Thread.sleep(2000L);
					System.exit(0);
				}
			}
			if (retorno.getOperacao().equals("1")) {
				this.tray.getTrayIcon().displayMessage("Assinatura Digital!",
						"A e-AGEAT solicitou a autenticação/assinatura de um documento.", TrayIcon.MessageType.INFO);
				Assinatura assinatura = new Assinatura();

				// No certificate alias map is set on this signer, so each request uses a new
				// Assinatura with nothing carried over from earlier requests.
				String arquivoAssinado = assinatura.assinarArquivo(retorno.getValor(), retorno.getParametros());
				if (arquivoAssinado != null) {
					msgRetorno = new MensagemClienteForm();
					// The reply operation here is "inserir", where ServletClient sends "retorno".
					msgRetorno.setOperacao("inserir");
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
				ws.sendMessage(msgRetornoString);

				// No Windows o assinador é reiniciado após o envio do documento assinado
				String nomeSO = System.getProperty("os.name");
				// On Windows both endpoints are flagged and closed the same way as for an update,
				// then reiniciar.jar is launched and the JVM exits. On other systems the client
				// keeps running after the reply.
				if (nomeSO.contains(new StringBuffer("Windows"))) {
					if (this.clientEndPointEageat != null) {
						this.clientEndPointEageat.setAtualizar(true);
					}
					if (this.clientEndPointCredenciamento != null) {
						this.clientEndPointCredenciamento.setAtualizar(true);
					}
					try {
						this.clientEndPointEageat.userSession.close();
					} catch (Exception e) {
					}
					try {
						this.clientEndPointCredenciamento.userSession.close();
					} catch (Exception e) {
					}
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
	}

	/**
	 * Closes whichever sessions exist. Close errors are swallowed, so the second endpoint is still
	 * tried after the first fails. The endpoint fields are left set, and conectar later replaces
	 * them.
	 */
	public void fecharConexoes() {
		if (this.clientEndPointEageat != null) {
			try {
				if (this.clientEndPointEageat.userSession != null) {
					this.clientEndPointEageat.userSession.close();
				}
			} catch (Exception e) {
			}
		}
		if (this.clientEndPointCredenciamento != null) {
			try {
				if (this.clientEndPointCredenciamento.userSession != null) {
					this.clientEndPointCredenciamento.userSession.close();
				}
			} catch (Exception e) {
			}
		}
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

	/**
	 * The constructor already connects, so the extra conectar() replaces both endpoints with new
	 * ones that show the connected notice. The sleep loop only keeps the main thread alive.
	 */
	public static void main(String[] args) {
		try {
			WebSocketClient c = new WebSocketClient(null);
			c.conectar();
			while (true) {
				Thread.sleep(5000);
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
}
