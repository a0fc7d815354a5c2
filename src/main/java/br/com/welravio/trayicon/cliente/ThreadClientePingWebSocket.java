/*
 * Keep-alive loop for WebSocketClient that checks both endpoints every ten seconds. For each
 * endpoint that exists, a missing or closed userSession triggers fecharConexoes followed by
 * conectar(false), which reconnects without the tray's connected notice. An open session instead
 * gets an asynchronous ping carrying the bytes of "ping!".
 */
package br.com.welravio.trayicon.cliente;

import java.nio.ByteBuffer;

import javax.swing.JOptionPane;

public class ThreadClientePingWebSocket extends Thread {
	private WebSocketClient websocket;
	
	public ThreadClientePingWebSocket(WebSocketClient websocket){
		this.websocket = websocket;
	}
	
	public void run(){
		// The loop has no exit. An exception is shown in a modal dialog that holds this thread
		// until it is dismissed, and then the next cycle runs.
		while(true){
			try{
				Thread.sleep(10000L);
				
				String data = "ping!";
				ByteBuffer ping = ByteBuffer.wrap(data.getBytes());
				
				// Reconecta se a sessão caiu, senão mantém a conexão viva com um ping
				if(this.websocket.getClientEndPointEageat() != null){
					if(this.websocket.getClientEndPointEageat().userSession == null){
						this.websocket.fecharConexoes();
						this.websocket.conectar(false);
					}else{
						if(!this.websocket.getClientEndPointEageat().userSession.isOpen()){
							this.websocket.fecharConexoes();
							this.websocket.conectar(false);
						}else{
							this.websocket.getClientEndPointEageat().userSession.getAsyncRemote().sendPing(ping);
						}
					}
				}
				
				// The endpoint is read again through the getter here, so after a reconnect above
				// this check sees the newly created endpoint.
				if(this.websocket.getClientEndPointCredenciamento() != null){
					if(this.websocket.getClientEndPointCredenciamento().userSession == null){
						this.websocket.fecharConexoes();
						this.websocket.conectar(false);
					}else{
						if(!this.websocket.getClientEndPointCredenciamento().userSession.isOpen()){
							this.websocket.fecharConexoes();
							this.websocket.conectar(false);
						}else{
							this.websocket.getClientEndPointCredenciamento().userSession.getAsyncRemote().sendPing(ping);
						}
					}
				}
			}catch(Exception ex){
				JOptionPane.showMessageDialog(null, "Erro ao conectar ao servidor da SEFAZ-PI: "
						+ ex.getClass().getName() + " : " + ex.getMessage() + "\n pilha "
						+ ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName()
						+ " : linha " + ex.getStackTrace()[0].getLineNumber() + "\n\n Por favor entre em contato com a SEFAZ.");
			}
		}
	}
}
