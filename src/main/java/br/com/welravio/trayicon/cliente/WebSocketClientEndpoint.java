package br.com.welravio.trayicon.cliente;

import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

/**
 * Conexao websocket com um servidor da SEFAZ-PI; repassa cada mensagem recebida ao MessageHandler.
 */
@ClientEndpoint
public class WebSocketClientEndpoint {

	public Session userSession = null;
	private MessageHandler messageHandler;
	private boolean atualizar = false;

	public WebSocketClientEndpoint(URI endpointURI) throws Exception {
		ContainerProvider.getWebSocketContainer().connectToServer(this, endpointURI);
	}

	@OnOpen
	public void onOpen(Session userSession) {
		this.userSession = userSession;
	}

	@OnClose
	public void onClose(Session userSession, CloseReason reason) {
		this.userSession = null;
	}

	@OnMessage
	public void onMessage(String message) {
		if (this.messageHandler != null) {
			this.messageHandler.handleMessage(message);
		}
	}

	public void addMessageHandler(MessageHandler msgHandler) {
		this.messageHandler = msgHandler;
	}

	public void sendMessage(String message) {
		this.userSession.getAsyncRemote().sendText(message);
	}

	public void setAtualizar(boolean atualizar) {
		this.atualizar = atualizar;
	}

	public static interface MessageHandler {
		public void handleMessage(String message);
	}
}
