/*
 * Runs signing requests for WebSocket clients, keyed by a code. The client sends a code, and the
 * server takes the JSON request stored under that code from the shared GerenciadorRequisicoes map.
 * It runs operation "1", "2" or "3" through Assinatura, puts the result back in the map under the
 * same code, and sends the code back to the sender. Open sessions are kept in a shared set so the
 * reply reaches the session that sent the code.
 */
package br.com.welravio.plugin.assinador.main;

import br.com.welravio.plugin.assinador.form.MensagemClienteForm;
import br.com.welravio.plugin.assinador.util.Assinatura;
import br.com.welravio.trayicon.jersey.GerenciadorRequisicoes;
import br.com.welravio.trayicon.main.TrayIconAssinador;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.websocket.EncodeException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/assinadorSefazPi")
public class WebSocketServer {
    
    /**
     * Static and synchronized because every endpoint instance and connection thread shares this
     * set; the loop below iterates over a copy rather than the live set.
     */
    static Set<Session> peers = Collections.synchronizedSet(new HashSet<Session>());

    @OnOpen
    public void onOpen(Session session) {
        // 1800000 ms is 30 minutes of inactivity before the container may close the session.
        session.setMaxIdleTimeout(1800000);
        peers.add(session);
    }

    @OnMessage
    public void onMessage(String  codigo, Session session) throws IOException, EncodeException {
        if(TrayIconAssinador.isDebugar()){
            System.out.println("br.com.welravio.plugin.assinador.main.WebSocketServer.onMessage(String, Session)");
            System.out.println(" codigo: "+codigo+ " session:" + session.toString()); 
        }
        
        boolean confirma = false;
        try {
            
            // Removing, not reading, consumes the pending request, so the same code cannot be
            // processed twice.
            String message = GerenciadorRequisicoes.getInstance().getMapeamento().remove(codigo);
            MensagemClienteForm msgRetorno = null;

            ObjectMapper mapper = new ObjectMapper();
            MensagemClienteForm retorno = mapper.readValue(message, MensagemClienteForm.class);

            String arquivoAssinadoRetorno = null;
            // 1 - arquivo individual
            if (retorno.getOperacao().equals("1")) {
                Assinatura assinatura = new Assinatura();
                // On success the reply carries the signed content, and the inbound payload is
                // dropped.
                String arquivoAssinado = assinatura.assinarArquivo(retorno.getValor(), retorno.getParametros());
                if (arquivoAssinado != null) {
                    msgRetorno = new MensagemClienteForm();
                    msgRetorno.setValor(arquivoAssinado);
                    confirma = true;
                    retorno.setValor(null);
                }
            }

            // 2 - lote de documentos
            if (retorno.getOperacao().equals("2")) {
                Assinatura assinatura = new Assinatura();
                boolean confirmaRetorno = assinatura.assinarLoteDocumentos(retorno.getValor(), retorno.getParametros());
                final String retornoMetodo;
                // A batch returns only a flag: "1" is sent on success, while "0" is never sent
                // because confirma stays false.
                if (confirmaRetorno) {
                    retornoMetodo = "1";
                    msgRetorno = new MensagemClienteForm();
                    msgRetorno.setValor(retornoMetodo);
                    confirma = true;
                    retorno.setValor(null);
                } else {
                    retornoMetodo = "0";
                }
                assinatura = null;
            }

            // 3 - arquivo individual a partir do caminho informado
            if (retorno.getOperacao().equals("3")) {
                Assinatura assinatura = new Assinatura();
                // The signed result here is stored raw in the map, not wrapped in a JSON
                // MensagemClienteForm like the other operations.
                arquivoAssinadoRetorno = assinatura.assinarArquivoIndividual(retorno.getPathArquivo(), retorno.getParametros(), 1);
                if (arquivoAssinadoRetorno != null) {
                    confirma = true;
                    retorno.setValor(null);
                }
            }
            
            // On failure nothing is stored or sent, and the original request is already gone from
            // the map.
            if (confirma) {
                for (Session peer : new ArrayList<Session>(peers)) {
                    // Matching by id notifies only the session that sent this code.
                    if (session.getId().equals(peer.getId())) {
                        String msgRetornoString = null;
                        if (retorno.getOperacao().equals("3")) {
                            GerenciadorRequisicoes.getInstance().getMapeamento().put(codigo, arquivoAssinadoRetorno);
                        } else {
                            msgRetornoString = mapper.writeValueAsString(msgRetorno);
                            GerenciadorRequisicoes.getInstance().getMapeamento().put(codigo, msgRetornoString);
                        }
                        // Only the code is sent back; the result itself stays in the shared map
                        // under that code.
                        peer.getBasicRemote().sendText(codigo);
                    }
                }
            }
            mapper = null;
            message = null;
            retorno = null;
            msgRetorno = null;
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Shows the exception type, message and top stack frame to the user in a Swing dialog.
            JOptionPane.showMessageDialog(null, "Erro ao executar a assinatura: " + ex.getClass().getName() + " : " + ex.getMessage() + "\n pilha " + ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName() + " : linha " + ex.getStackTrace()[0].getLineNumber() + "\n\n Por favor entre em contato com a SEFAZ-PI.");
        }
    }

    @OnClose
    public void onClose(Session session) throws IOException, EncodeException {
        peers.remove(session);
    }
}
