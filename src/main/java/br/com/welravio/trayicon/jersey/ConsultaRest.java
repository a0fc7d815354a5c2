/*
 * Plain-text lookup in the shared request map by the code in the path; it returns the stored
 * string unchanged, or null when no entry has that code.
 */
package br.com.welravio.trayicon.jersey;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/coletardocumento/{codigo}")
public class ConsultaRest {

    public ConsultaRest() {
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public String get(@PathParam("codigo") String codigo) {
        String valor = GerenciadorRequisicoes.getInstance().getMapeamento().get(codigo);
        return valor;
    }

}
