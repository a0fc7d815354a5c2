package br.com.welravio.trayicon.cliente;

import static br.com.welravio.Apoio.*;
import static org.junit.Assert.*;

import br.com.welravio.trayicon.main.TrayIconAssinador;
import br.com.welravio.trayicon.util.ConstantesAssinadorCliente;

import java.io.File;

import javax.swing.JFrame;

import org.junit.Test;

import stubs.EageatServidor;

/** O cliente websocket da e-AGEAT contra o substituto do servidor. */
public class WebSocketClientTest {

	@Test
	public void registraAssinaEReconecta() throws Exception {
		responderDialogos();
		File saida = eageat(1);
		// ServletClientTest assigns the static URL constants directly, so they are loaded again
		// here before the client is built.
		ConstantesAssinadorCliente.carregarParametros();
		TrayIconAssinador tray = new TrayIconAssinador(new JFrame(), true);
		tray.setCodigoUnico("cliente-ws");

		WebSocketClient cliente = new WebSocketClient(tray);
		assinados(saida, 1);
		// A second registration must arrive within 20 s after the signed document is returned.
		assertEquals(2, (int) esperar(() -> EageatServidor.REGISTROS.size(), n -> n >= 2, 20));
		assertTrue(cliente.isConectado());

		// servidor fora do ar: a reconexao falha (mensagem de erro) e volta a ser tentada ate ele voltar
		MENSAGENS.clear();
		eageat.parar();
		esperar(() -> MENSAGENS.size(), n -> n > 0, 90); // o cliente websocket espera 30 s pelo handshake
		assertTrue(MENSAGENS.get(0), MENSAGENS.get(0).startsWith("Erro ao conectar ao servidor da SEFAZ-PI"));
		// Same port as before, since the client keeps reconnecting to it.
		eageat.iniciar(8095);
		// 4 means two more registrations after the restart, proving the client came back on its
		// own.
		assertEquals(4, (int) esperar(() -> EageatServidor.REGISTROS.size(), n -> n >= 4, 40));
		assertTrue(cliente.getClientEndPointEageat().userSession.isOpen());
	}
}
