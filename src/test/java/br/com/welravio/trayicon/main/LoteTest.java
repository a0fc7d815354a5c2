/*
 * Drives batch signing through the tray program against EageatServidor, started with two
 * documents. A form post to the local REST service returns a code. A thread waits on the websocket
 * for that code while the batch window is clicked, and then the result is collected. Other tests
 * call ConsultaServicoRest directly and post to AssinadorRest to check how configuration strings
 * are parsed, how old codes expire and how concurrent posts behave. The tray program and its
 * GerenciadorRequisicoes mapping are shared by all tests in the class.
 */
package br.com.welravio.trayicon.main;

import static br.com.welravio.Apoio.*;
import static org.junit.Assert.*;

import br.com.welravio.trayicon.form.ArquivoForm;
import br.com.welravio.trayicon.jersey.AssinadorController;
import br.com.welravio.trayicon.jersey.AssinadorRest;
import br.com.welravio.trayicon.jersey.GerenciadorRequisicoes;
import br.com.welravio.trayicon.util.ConsultaServicoRest;
import br.com.welravio.trayicon.view.IAssinaturaLoteView;

import java.awt.EventQueue;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.EageatServidor;

/** A assinatura em lote pela bandeja e as regras sob ela, contra o substituto da e-AGEAT. */
public class LoteTest {

	/**
	 * Base URL of the local REST service, on the port defined by AssinadorController.
	 */
	static final String REST = "http://localhost:" + AssinadorController.PORTA;
	static File saida;

	@BeforeClass
	public static void iniciar() throws Exception {
		responderDialogos();
		saida = eageat(2);
		// Starts the whole tray program once for the class, after the dialogs and the server are
		// ready.
		TrayIconAssinador.main(new String[0]);
	}

	@Test
	public void assinaOLoteDoProtocolo() throws Exception {
		String codigo = post(REST + "/assinarlotedocumento", form("json", "2026000001", "operacao", "2"),
				"application/x-www-form-urlencoded");
		// The websocket answer is awaited on its own thread, so the test thread can drive the
		// window in the meantime.
		Thread pagina = new Thread(() -> {
			try {
				assertEquals(codigo, websocket("ws://localhost:8025/ws/assinadorSefazPi", codigo, 120));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		pagina.start();
		// Waits for the batch window, which must list both documents. The button is clicked on the
		// event thread.
		IAssinaturaLoteView tela = janela(IAssinaturaLoteView.class, w -> true);
		assertEquals(2, busca(tela.getContentPane(), JTable.class).getRowCount());
		AbstractButton assinar = botao(tela.getContentPane(), "Assinar Documentos");
		assertTrue(assinar.isEnabled());
		EventQueue.invokeAndWait(assinar::doClick);

		// Both documents must appear signed in the output folder. Only then is the page thread
		// joined, for up to 120 s.
		assertEquals(2, assinados(saida, 2).length);
		pagina.join(120000);
		// Collecting the code gives valor "1", and the server records that protocol as closed
		// exactly once.
		assertEquals("1", new JSONObject(get(REST + "/coletardocumento/" + codigo).body()).getString("valor"));
		assertEquals(List.of("2026000001"), EageatServidor.FECHADOS);
	}

	@Test
	public void consultaDoLoteNoServidor() throws Exception {
		// Protocol "77" lists two files. downloadArquivos fills the second entry's bytes, which
		// must parse as a two-page PDF.
		List<ArquivoForm> lista = new ConsultaServicoRest().consultarArquivos("77");
		assertEquals(2, lista.size());
		assertEquals("doc2.pdf", lista.get(1).getNomeArquivo());
		assertEquals("77", lista.get(1).getProtocolo());
		new ConsultaServicoRest().downloadArquivos(lista.get(1));
		assertEquals(2, new com.itextpdf.text.pdf.PdfReader(lista.get(1).getArquivo()).getNumberOfPages());
	}

	@Test
	public void configuracoesEExpiracaoDosCodigos() throws Exception {
		Map<String, String> mapa = GerenciadorRequisicoes.getInstance().getMapeamento();
		// A key dated in 2000 is stale, so the next post removes it from the shared mapping.
		mapa.put("20000101000000000", "{}");
		// From "exibicao:padrao|semvalor|pagina:ultima|:vazio" only exibicao and pagina are kept.
		// The item with no colon and the item with an empty key are dropped.
		String codigo = new AssinadorRest().post("x", "1", "exibicao:padrao|semvalor|pagina:ultima|:vazio");
		assertFalse(mapa.containsKey("20000101000000000"));
		JSONObject parametros = new JSONObject(mapa.get(codigo)).getJSONObject("parametros");
		assertEquals(2, parametros.length());
		assertEquals("padrao", parametros.getString("exibicao"));
		assertEquals("ultima", parametros.getString("pagina"));

		// um codigo de 1 s antes da virada do minuto continua valido logo depois dela
		Thread.sleep(60000 - System.currentTimeMillis() % 60000 + 200);
		// The key is a 17-digit timestamp from one second earlier, which falls in the previous
		// minute, and it must survive the next post.
		String recente = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() - 1000));
		mapa.put(recente, "{}");
		new AssinadorRest().post("x", "1", null);
		assertTrue(mapa.containsKey(recente));

		// pedidos ao mesmo tempo, de varias paginas: todos atendidos
		ExecutorService paginas = Executors.newFixedThreadPool(4);
		List<Future<String>> codigos = new ArrayList<>();
		for (int i = 0; i < 400; i++) {
			codigos.add(paginas.submit(() -> new AssinadorRest().post("x", "1", null)));
		}
		for (Future<String> f : codigos) {
			f.get();
		}
		paginas.shutdown();
	}
}
