package br.com.welravio.trayicon.cliente;

import static br.com.welravio.Apoio.*;
import static org.junit.Assert.*;

import br.com.welravio.trayicon.main.TrayIconAssinador;
import br.com.welravio.trayicon.util.ConstantesAssinadorCliente;

import java.io.File;

import javax.swing.JFrame;

import org.junit.Test;

import stubs.EageatServidor;

/** O cliente HTTP da e-AGEAT contra o substituto do servidor (urlServidor em http, como em stubs/servlet). */
public class ServletClientTest {

	@Test
	public void registraConsultaEDevolveAssinado() throws Exception {
		responderDialogos();
		File saida = eageat(2);
		// Set before the tray and the client are built, so the client talks to the local server on
		// port 8095.
		ConstantesAssinadorCliente.URL_SERVIDOR = "http://localhost:8095/servlet/eageat";
		ConstantesAssinadorCliente.URL_SERVIDOR_CREDENCIAMENTO = "http://localhost:8095/servlet/credenciamento";
		TrayIconAssinador tray = new TrayIconAssinador(new JFrame(), true);
		tray.setCodigoUnico("cliente-http");

		ServletClient cliente = new ServletClient(tray);
		assertTrue(cliente.isConectado());
		assertEquals(2, EageatServidor.REGISTROS.size());
		// depois do primeiro assinado devolvido, continua consultando e assina o segundo
		assinados(saida, 2);
		assertTrue(new File(saida, "doc2-assinado.pdf").exists());
		cliente.pararRequisicoes();
	}
}
