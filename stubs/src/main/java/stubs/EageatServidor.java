/*
 * STAND-IN for the SEFAZ-PI e-AGEAT server and its web page, and for the SEFAZ download server (version file and
 * trust store), which can't be had here. Started with a folder of PDFs and a folder for what comes back, it serves:
 * - the e-AGEAT page (/eageat, /credenciamento), whose script signs through the tray's local service (ops 1, 2, 3);
 * - the batch API of ConsultaServicoRest (/lote/consultar, /lote/download, /lote/envio, /lote/fechamento);
 * - the websocket endpoints of trayicon.cliente.WebSocketClient (ws://localhost:<porta+1>/ws/eageat, .../credenciamento);
 * - the HTTP endpoint of trayicon.cliente.ServletClient (/servlet/eageat, /servlet/credenciamento);
 * - /downloads/assinatura/versao_x64.json, versao_x86.json and truststore.jks.
 * A PDF of the input folder "waits" until it is handed to one client (op 1); what comes back is written to the
 * output folder. Usage: java -cp ... stubs.EageatServidor ENTRADA SAIDA [porta, default 8095] [truststore.jks]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;

public class EageatServidor {

	static File entrada;
	static File saida;
	static File truststore;
	/** PDFs ainda nao entregues a um cliente. */
	static final ConcurrentLinkedQueue<File> AGUARDANDO = new ConcurrentLinkedQueue<File>();
	/** Protocolos fechados e clientes registrados. */
	public static final List<String> FECHADOS = new CopyOnWriteArrayList<String>();
	public static final List<String> REGISTROS = new CopyOnWriteArrayList<String>();
	static final Map<String, File> ENTREGUES = new HashMap<String, File>();

	private HttpServer http;
	private Server websocket;

	public EageatServidor(File entrada, File saida, File truststore) {
		EageatServidor.entrada = entrada;
		EageatServidor.saida = saida;
		EageatServidor.truststore = truststore;
		AGUARDANDO.clear();
		AGUARDANDO.addAll(pdfs());
	}

	static List<File> pdfs() {
		File[] lista = entrada.listFiles((d, n) -> n.toLowerCase().endsWith(".pdf"));
		Arrays.sort(lista);
		return Arrays.asList(lista);
	}

	public void iniciar(int porta) throws Exception {
		http = HttpServer.create(new InetSocketAddress(porta), 0);
		http.createContext("/", this::atender);
		http.start();
		websocket = new Server("localhost", porta + 1, "/ws", Canal.class);
		websocket.start();
		System.out.println("e-AGEAT (substituto): http://localhost:" + porta + "/eageat  ws://localhost:" + (porta + 1) + "/ws/eageat");
	}

	public void parar() {
		http.stop(0);
		websocket.stop();
	}

	static Map<String, String> corpo(HttpExchange troca) throws IOException {
		Map<String, String> campos = new HashMap<String, String>();
		String texto = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String par : texto.split("&")) {
			if (par.indexOf('=') > 0) {
				campos.put(par.substring(0, par.indexOf('=')), par.substring(par.indexOf('=') + 1));
			}
		}
		return campos;
	}

	static void responder(HttpExchange troca, String tipo, byte[] dados) throws IOException {
		troca.getResponseHeaders().add("Content-Type", tipo);
		troca.sendResponseHeaders(200, dados.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(dados);
		}
	}

	static File arquivo(String codigo) {
		return pdfs().get(Integer.parseInt(codigo));
	}

	/** Entrega ao cliente o proximo PDF aguardando, se ele nao tiver outro ainda sem retorno. */
	static synchronized String requisicao(String cliente) {
		File pdf = ENTREGUES.containsKey(cliente) ? null : AGUARDANDO.poll();
		JSONObject msg = new JSONObject().put("operacao", pdf == null ? "nenhuma" : "1");
		if (pdf != null) {
			ENTREGUES.put(cliente, pdf);
			try {
				msg.put("valor", Base64.getEncoder().encodeToString(Files.readAllBytes(pdf.toPath())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			msg.put("parametros", new JSONObject().put("exibicao", "padrao").put("pagina", "ultima"));
		}
		return msg.toString();
	}

	static synchronized void retorno(String cliente, String valor) throws IOException {
		File original = ENTREGUES.remove(cliente);
		String nome = (original == null ? "documento.pdf" : original.getName()).replace(".pdf", "-assinado.pdf");
		Files.write(new File(saida, nome).toPath(), Base64.getMimeDecoder().decode(valor));
		System.out.println("Recebido assinado: " + nome);
	}

	private void atender(HttpExchange troca) throws IOException {
		String caminho = troca.getRequestURI().getPath();
		JSONObject resposta = new JSONObject();
		if (caminho.equals("/eageat") || caminho.equals("/credenciamento")) {
			responder(troca, "text/html; charset=utf-8", PAGINA.getBytes(StandardCharsets.UTF_8));
			return;
		} else if (caminho.startsWith("/downloads/assinatura/versao_")) {
			resposta.put("versao", "8.5.0");
		} else if (caminho.equals("/downloads/assinatura/truststore.jks")) {
			responder(troca, "application/octet-stream", Files.readAllBytes(truststore.toPath()));
			return;
		} else if (caminho.equals("/lote/consultar")) {
			JSONArray lista = new JSONArray();
			List<File> pdfs = pdfs();
			for (int i = 0; i < pdfs.size(); i++) {
				lista.put(new JSONObject().put("cpfCnpj", "12345678901").put("razao", "FULANO DE TAL")
						.put("nomeArquivo", pdfs.get(i).getName()).put("tipoArquivo", "PDF").put("codigoArquivo", "" + i));
			}
			resposta.put("listaArquivos", lista);
		} else if (caminho.equals("/lote/download")) {
			byte[] pdf = Files.readAllBytes(arquivo(corpo(troca).get("codigoarquivo")).toPath());
			resposta.put("conteudoArquivo", Base64.getUrlEncoder().encodeToString(pdf));
		} else if (caminho.equals("/lote/envio")) {
			Map<String, String> campos = corpo(troca);
			File destino = new File(saida, campos.get("protocolo") + "-" + arquivo(campos.get("codigoarquivo")).getName());
			Files.write(destino.toPath(), Base64.getUrlDecoder().decode(campos.get("arquivoAssinado")));
			System.out.println("Recebido do lote: " + destino.getName());
		} else if (caminho.equals("/lote/fechamento")) {
			String protocolo = corpo(troca).get("protocolo");
			FECHADOS.add(protocolo);
			System.out.println("Protocolo fechado: " + protocolo);
		} else if (caminho.startsWith("/servlet/")) {
			JSONObject msg = new JSONObject(URLDecoder.decode(corpo(troca).get("requisicao"), "UTF-8"));
			String operacao = msg.getString("operacao");
			if (operacao.equals("registrar")) {
				REGISTROS.add(msg.getString("valor"));
				resposta.put("operacao", "sucesso").put("valor", "2");
			} else if (operacao.equals("consultar")) {
				resposta = new JSONObject(requisicao(msg.getString("valor")));
			} else if (operacao.equals("retorno")) {
				retorno(msg.getString("idCliente"), msg.getString("valor"));
				resposta.put("operacao", "sucesso");
			}
		} else {
			troca.sendResponseHeaders(404, -1);
			troca.close();
			return;
		}
		responder(troca, "application/json", resposta.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Os canais websocket da e-AGEAT e do credenciamento. */
	@ServerEndpoint("/{canal}")
	public static class Canal {

		@OnOpen
		public void abrir(Session sessao) throws IOException {
			sessao.getBasicRemote().sendText("{\"operacao\":\"registro\",\"valor\":\"5\"}");
		}

		@OnMessage
		public void mensagem(String texto, Session sessao) throws IOException {
			JSONObject msg = new JSONObject(texto);
			if (msg.getString("operacao").equals("registrar")) {
				REGISTROS.add(msg.getString("valor"));
				String pedido = requisicao(msg.getString("valor"));
				if (pedido.contains("\"valor\"")) {
					sessao.getBasicRemote().sendText(pedido);
				}
			} else if (msg.getString("operacao").equals("inserir")) {
				retorno(msg.getString("idCliente"), msg.getString("valor"));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new EageatServidor(new File(args[0]), new File(args[1]), new File(args.length > 3 ? args[3] : "truststore.jks"))
				.iniciar(args.length > 2 ? Integer.parseInt(args[2]) : 8095);
		Thread.currentThread().join();
	}

	/** A pagina da e-AGEAT: assina pelo servico local do assinador (http://localhost:8090 e ws://localhost:8025). */
	static final String PAGINA = """
			<!DOCTYPE html>
			<html><head><meta charset="utf-8"><title>e-AGEAT (substituto)</title></head>
			<body>
			<h2>e-AGEAT - SEFAZ-PI (substituto)</h2>
			<p>Código do cliente: <b id="cliente"></b></p>
			<p><input type="file" id="arquivo" accept=".pdf">
			<button onclick="assinar('1')">Assinar (operação 1)</button>
			<button onclick="assinar('3')">Assinar arquivo local (operação 3)</button></p>
			<p>Protocolo: <input id="protocolo" value="2026000001">
			<button onclick="lote()">Assinar lote (operação 2)</button></p>
			<p id="situacao"></p><p><a id="baixar" style="display:none" download="assinado.pdf">Baixar o PDF assinado</a></p>
			<script>
			const LOCAL = 'http://localhost:8090', WS = 'ws://localhost:8025/ws/assinadorSefazPi';
			document.getElementById('cliente').textContent = new URLSearchParams(location.search).get('codigoCliente');
			function situacao(t) { document.getElementById('situacao').textContent = t; }
			function aguardar(codigo, depois) {
			  const ws = new WebSocket(WS);
			  ws.onopen = () => ws.send(codigo);
			  ws.onmessage = e => { ws.close(); depois(e.data); };
			}
			function oferecer(base64) {
			  const a = document.getElementById('baixar');
			  a.href = 'data:application/pdf;base64,' + base64; a.style.display = 'inline';
			  situacao('Documento assinado.');
			}
			async function lerArquivo() {
			  const f = document.getElementById('arquivo').files[0];
			  const url = await new Promise(ok => { const r = new FileReader(); r.onload = () => ok(r.result); r.readAsDataURL(f); });
			  return url.substring(url.indexOf(',') + 1);
			}
			async function assinar(operacao) {
			  const base64 = await lerArquivo();
			  const configuracoes = 'exibicao:padrao|pagina:ultima';
			  situacao('Aguardando o assinador...');
			  if (operacao === '1') {
			    const codigo = await (await fetch(LOCAL + '/assinardocumento', { method: 'POST',
			      body: new URLSearchParams({ json: base64, operacao: '1', configuracoes: configuracoes }) })).text();
			    aguardar(codigo, async c => oferecer(JSON.parse(await (await fetch(LOCAL + '/coletardocumento/' + c)).text()).valor));
			  } else {
			    const codigo = await (await fetch(LOCAL + '/assinardocumentoindividual', { method: 'POST',
			      headers: { 'Content-Type': 'application/json' }, body: base64 + '&configuracoes=' + configuracoes })).text();
			    aguardar(codigo, async c => oferecer(await (await fetch(LOCAL + '/coletardocumentoindividual/' + c)).text()));
			  }
			}
			async function lote() {
			  const codigo = await (await fetch(LOCAL + '/assinarlotedocumento', { method: 'POST',
			    body: new URLSearchParams({ json: document.getElementById('protocolo').value, operacao: '2' }) })).text();
			  situacao('Assinando o lote no assinador...');
			  aguardar(codigo, async c => {
			    const valor = JSON.parse(await (await fetch(LOCAL + '/coletardocumento/' + c)).text()).valor;
			    situacao(valor === '1' ? 'Lote assinado.' : 'Lote não assinado.');
			  });
			}
			</script>
			</body></html>
			""";
}
