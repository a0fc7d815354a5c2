package br.com.welravio.trayicon.jersey;

import br.com.welravio.trayicon.util.ConstantesAssinadorCliente;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Servico REST local que recebe os documentos enviados pela pagina da e-AGEAT.
 */
public class AssinadorController implements ContainerResponseFilter {

	public static final int PORTA = 8090;

	/**
	 * @throws IOException se a porta nao puder ser aberta (BindException: o assinador ja esta em execucao).
	 */
	public void iniciar() throws IOException {
		ResourceConfig config = new ResourceConfig(AssinadorRest.class, AssinadorLoteRest.class,
				AssinadorIndividualRest.class, ConsultaRest.class, ConsultaIndividualRest.class).register(this);
		try {
			// Returns a server that is already listening on PORTA; the reference is not kept here.
			JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + PORTA + "/"), config);
		} catch (ProcessingException ex) {
			// A busy port arrives as a ProcessingException wrapping the IOException. It is
			// unwrapped so that callers can catch the declared IOException.
			if (ex.getCause() instanceof IOException) {
				throw (IOException) ex.getCause();
			}
			throw ex;
		}
	}

	/**
	 * A pagina da e-AGEAT e servida por outra origem: libera a leitura das respostas pelo navegador, so para a
	 * origem das paginas da e-AGEAT (urlEageat e urlCredenciamentoEageat).
	 */
	@Override
	public void filter(ContainerRequestContext requisicao, ContainerResponseContext resposta) {
		String origem = requisicao.getHeaderString("Origin");
		if (origem != null && (ConstantesAssinadorCliente.URL_EAGEAT.startsWith(origem + "/")
				|| ConstantesAssinadorCliente.URL_CREDENCIAMENTO_EAGEAT.startsWith(origem + "/"))) {
			resposta.getHeaders().add("Access-Control-Allow-Origin", origem);
		}
		// These headers are sent on every response, whatever the origin; without Allow-Origin, the
		// browser still hides the response.
		resposta.getHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		resposta.getHeaders().add("Access-Control-Allow-Headers", "Content-Type");
	}
}
