/*
 * Returns, as JSON, the string stored in the shared request map under the code in the path, or
 * null when the code is unknown or already pruned. In debug mode it also decodes that value as
 * Base64 and writes it to arquivoAssinado<codigo>.pdf in the tray directory. Any failure in that
 * step is printed, and the value is still returned.
 */
package br.com.welravio.trayicon.jersey;

import br.com.welravio.applet.util.Base64;
import br.com.welravio.trayicon.main.TrayIconAssinador;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/coletardocumentoindividual/{codigo}")
public class ConsultaIndividualRest {

    public ConsultaIndividualRest() {

    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String get(@PathParam("codigo") String codigo) {

        if (TrayIconAssinador.isDebugar()) {
            System.out.println("br.com.welravio.trayicon.jersey.ConsultaIndividualRest.get(String)");
            System.out.println("  codigo: " + codigo);
        }

        // This lookup does not remove the entry; it stays until a later signing request prunes it.
        String valor = GerenciadorRequisicoes.getInstance().getMapeamento().get(codigo);

        if (TrayIconAssinador.isDebugar()) {

            String pathArquivoAssinado = TrayIconAssinador.DIRETORIO + "arquivoAssinado" + codigo + ".pdf";

            byte[] arquivoAssinadoBase = null;

            try {
                arquivoAssinadoBase = Base64.decode(valor);
                Files.write(Paths.get(pathArquivoAssinado), arquivoAssinadoBase);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return valor;

    }

}
