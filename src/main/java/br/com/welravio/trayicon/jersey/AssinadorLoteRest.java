/*
 * Queues a batch signing job from the form fields json, operacao and configuracoes. They are
 * packed into one MensagemClienteForm, serialized to JSON with Jackson and stored in the shared
 * request map under a millisecond timestamp code, which is returned as plain text. Nothing is
 * written to disk: the json field travels as the form's valor. Entries more than 1900 ms old are
 * pruned first.
 */
package br.com.welravio.trayicon.jersey;

import br.com.welravio.plugin.assinador.form.MensagemClienteForm;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/assinarlotedocumento")
public class AssinadorLoteRest {

    public AssinadorLoteRest() {
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.TEXT_PLAIN)
    public String post(@FormParam("json") String json, @FormParam("operacao") String operacao,
            @FormParam("configuracoes") String configuracoes) throws Exception {

        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = new Date();
        String codigo = dateFormat.format(date);

        ConcurrentHashMap<String, String> mapeamento = GerenciadorRequisicoes.getInstance().getMapeamento();
        Iterator<String> iterator = mapeamento.keySet().iterator();
        while (iterator.hasNext()) {
            String codOld = iterator.next();
            // Keys must match yyyyMMddHHmmssSSS; one that does not parse throws and aborts the
            // request before anything is stored.
            if ((date.getTime() - dateFormat.parse(codOld).getTime()) > 1900) {
                iterator.remove();
            }
        }

        MensagemClienteForm f = new MensagemClienteForm();
        f.setValor(json);
        f.setOperacao(operacao);
        // With no configuracoes, parametros is left unset; otherwise "a:1|b:2:3" yields a=1 and
        // b="2:3", and items without a colon or with a blank key are dropped.
        if (configuracoes != null) {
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

        // A request in the same millisecond as another gets the same code, and this put replaces
        // that entry.
        GerenciadorRequisicoes.getInstance().getMapeamento().put(codigo, o);

        // libera memory
        mapper = null;
        json = null;
        f = null;
        o = null;

        return codigo;

    }

}
