/*
 * Accepts a Base64-encoded PDF posted as the request body, optionally followed by
 * "&configuracoes=" and pipe-separated key:value options. It writes the decoded bytes to a
 * timestamped file in the tray application's directory, then stores a JSON job for that file in
 * the shared request map. The job's key is a millisecond timestamp code, which is returned to the
 * caller so it can later fetch a result with it. Before adding its own entry, each call drops map
 * entries whose code is more than 1900 ms old.
 */
package br.com.welravio.trayicon.jersey;

import br.com.welravio.applet.util.Base64;
import br.com.welravio.plugin.assinador.form.MensagemClienteForm;
import br.com.welravio.trayicon.main.TrayIconAssinador;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/assinardocumentoindividual")
public class AssinadorIndividualRest {

    public AssinadorIndividualRest() {
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    public String post(String json) throws Exception {
        // Every individual-file job gets the fixed operation "3", whereas the form endpoints take
        // the operation from the client.
        String operacao = "3";
        // split never returns null; without the marker the array has one element and configuracoes
        // stays null.
        String[] split = json.split("&configuracoes=");
        json = split[0];
        String configuracoes = null;
        if (split != null && split.length > 1) {
            configuracoes = split[1];
        }
        
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        // The code is 17 digits, from year down to milliseconds; two calls in the same millisecond
        // get the same code, and the later put replaces the earlier entry.
        String codigo = dateFormat.format(date);

        ConcurrentHashMap<String, String> mapeamento = GerenciadorRequisicoes.getInstance().getMapeamento();
        Iterator<String> iterator = mapeamento.keySet().iterator();
        while (iterator.hasNext()) {
            String codOld = iterator.next();
            // Every key must parse with this pattern or parse throws and the request fails; an
            // entry made at 10:00:00.000 is removed by a call at 10:00:01.901 (1901 ms) but kept
            // at 10:00:01.900.
            if ((date.getTime() - dateFormat.parse(codOld).getTime()) > 1900) {
                iterator.remove();
            }
        }

        // Creates the directory and any parents on first use so the write below has a place to go.
        File dir = new File(TrayIconAssinador.DIRETORIO);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        String pathArquivo = TrayIconAssinador.DIRETORIO + "arquivoAssinar" + codigo + ".pdf";
        byte[] arquivoBase = Base64.decode(json);
        if (TrayIconAssinador.isDebugar()) {
            System.out.println("br.com.welravio.trayicon.jersey.AssinadorIndividualRest.post(String)");
            System.out.println("  arquivoBase.length: " + arquivoBase.length + "  codigo: " + codigo
                    + "  configuracoes:" + configuracoes);
        }
        Files.write(Paths.get(pathArquivo), arquivoBase);
        arquivoBase = null;
        json = null;
        // References to the decoded bytes and request text are dropped before asking for a
        // collection, as only the file path travels on from here.
        System.gc();
        
        MensagemClienteForm f = new MensagemClienteForm();
        f.setPathArquivo(pathArquivo);
        f.setOperacao(operacao);
        if (configuracoes != null) {
            // Each item is split at its first colon: "exibicao:padraoh|x:a:b|solo|:v" gives
            // exibicao=padraoh and x=a:b, while "solo" (no colon) and ":v" (blank key) are
            // skipped.
            String[] opcoes = configuracoes.split("\\|");
            HashMap<String, String> h = new HashMap<>();
            for (String o : opcoes) {
                if (o.indexOf(":") != -1) {
                    String key = o.substring(0, o.indexOf(":"));
                    String value = o.substring(o.indexOf(":") + 1);
                    if (key != null && key.trim().length() > 0) {
                        h.put(key, value);
                    }
                }
            }
            f.setParametros(h);
        }
        ObjectMapper mapper = new ObjectMapper();
        String o = mapper.writeValueAsString(f);

        // The entry is stored after pruning, so this call never removes its own job.
        GerenciadorRequisicoes.getInstance().getMapeamento().put(codigo, o);

        if (TrayIconAssinador.isDebugar()) {
            System.out.println("br.com.welravio.trayicon.jersey.AssinadorIndividualRest.post(String)");
            System.out.println("  codigo.toString().length(): " + codigo.length() + "  codigo: " + codigo);
            System.out.println("  o.length(): " + o.length());
        }

        // libera memory
        mapper = null;
        json = null;
        f = null;
        o = null;

        return codigo;

    }

}
