/*
 * Client websocket endpoint that connects in its constructor and forwards each received text
 * message to one MessageHandler. Messages that arrive before addMessageHandler is called wait in
 * pendentes and are replayed in arrival order once the handler is set; the lock on this guards the
 * handler and the queue, and handlers run outside it. sendMessage writes asynchronously through
 * the current session.
 */
package br.com.welravio.trayicon.cliente;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * Set by onOpen and cleared by onClose, so sendMessage needs an open connection.
	 */
	public Session userSession = null;
	private MessageHandler messageHandler;
	private boolean atualizar = false;
	private final List<String> pendentes = new ArrayList<String>();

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

	/**
	 * O servidor pode enviar mensagens logo na abertura, antes de o handler ser adicionado: elas aguardam por ele.
	 */
	@OnMessage
	public void onMessage(String message) {
		MessageHandler handler;
		synchronized (this) {
			handler = this.messageHandler;
			if (handler == null) {
				this.pendentes.add(message);
				return;
			}
		}
		handler.handleMessage(message);
	}

	public void addMessageHandler(MessageHandler msgHandler) {
		List<String> recebidas;
		synchronized (this) {
			this.messageHandler = msgHandler;
			// The queue is copied and cleared under the lock and delivered outside it, so a slow
			// handler does not keep onMessage waiting for the lock.
			recebidas = new ArrayList<String>(this.pendentes);
			this.pendentes.clear();
		}
		for (String message : recebidas) {
			msgHandler.handleMessage(message);
		}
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
