/*
 * Talks to a file service by HTTP POST, using the URLs loaded into ConstantesAssinadorCliente.
 * consultarArquivos lists a protocol's files from the JSON array listaArquivos, downloadArquivos
 * stores one file's decoded content in its form, enviarArquivo posts signed content back, and
 * confirmarLote posts the protocol to the closing URL. All four go through realizarConsulta.
 * assinarPdfTemporario builds a one-page PDF carrying the current time and signs it through
 * AssinaturaControle.
 */
package br.com.welravio.trayicon.util;

import br.com.welravio.applet.controle.AssinaturaControle;
import br.com.welravio.applet.negocio.IOperacao;
import br.com.welravio.trayicon.form.ArquivoForm;
import br.com.welravio.trayicon.main.TrayIconAssinador;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultaServicoRest {

    public ConsultaServicoRest() {

    }

    /**
     * Every element of listaArquivos needs the five string keys read below, or getString throws.
     * The protocol passed in is copied onto each ArquivoForm, and an empty array yields an empty
     * list.
     */
    public List<ArquivoForm> consultarArquivos(String valorParametro) throws Exception {
        if (TrayIconAssinador.isDebugar()) System.out
                .println("br.com.welravio.trayicon.util.ConsultaServicoRest.consultarArquivos(String) " + valorParametro);
        List<ArquivoForm> listaRetorno = new ArrayList<ArquivoForm>();
        HashMap<String, String> parametro = new HashMap<String, String>();
        parametro.put("protocolo", valorParametro);
        String retorno = realizarConsulta(ConstantesAssinadorCliente.URL_CONSULTA_ARQUIVOS, parametro);
        if (TrayIconAssinador.isDebugar()) System.out.println("Resultado JSON => " + retorno);
        JSONObject jsonRetorno = new JSONObject(retorno);
        JSONArray array = jsonRetorno.getJSONArray("listaArquivos");
        int qtd = array.length();
        for (int i = 0; i < qtd; i++) {
            JSONObject registro = array.getJSONObject(i);
            ArquivoForm arquivo = new ArquivoForm();
            arquivo.setProtocolo(valorParametro);
            arquivo.setCpfCnpj(registro.getString("cpfCnpj"));
            arquivo.setRazao(registro.getString("razao"));
            arquivo.setNomeArquivo(registro.getString("nomeArquivo"));
            arquivo.setTipoArquivo(registro.getString("tipoArquivo"));
            arquivo.setCodigoArquivo(registro.getString("codigoArquivo"));
            listaRetorno.add(arquivo);
        }
        return listaRetorno;
    }

    public void downloadArquivos(ArquivoForm form) throws Exception {
        if (TrayIconAssinador.isDebugar()) System.out.println("br.com.welravio.trayicon.util.ConsultaServicoRest.downloadArquivos(ArquivoForm) "
                + form.getProtocolo() + " " + form.getCodigoArquivo());
        HashMap<String, String> parametro = new HashMap<String, String>();
        parametro.put("protocolo", form.getProtocolo());
        parametro.put("codigoarquivo", form.getCodigoArquivo());
        String retorno = realizarConsulta(ConstantesAssinadorCliente.URL_DOWNLOAD_ARQUIVO, parametro);
        JSONObject jsonDownload = new JSONObject(retorno);
        String arquivo = jsonDownload.getString("conteudoArquivo");
        // The conteudoArquivo string is decoded with Base64.decodeWebSafe and the bytes are kept
        // in the form.
        form.setArquivo(Base64.decodeWebSafe(arquivo));
    }

    public void enviarArquivo(ArquivoForm form) throws Exception {
        if (TrayIconAssinador.isDebugar()) System.out.println("br.com.welravio.trayicon.util.ConsultaServicoRest.enviarArquivo(ArquivoForm) "
                + form.getProtocolo() + " " + form.getCodigoArquivo());
        HashMap<String, String> parametro = new HashMap<String, String>();
        parametro.put("protocolo", form.getProtocolo());
        parametro.put("codigoarquivo", form.getCodigoArquivo());
        // The signed content is sent as the form's text value, and the response body is ignored.
        parametro.put("arquivoAssinado", form.getConteudoArquivo());
        realizarConsulta(ConstantesAssinadorCliente.URL_ENVIO_ARQUIVO, parametro);
    }

    public void confirmarLote(String protocolo) throws Exception {
        if (TrayIconAssinador.isDebugar()) System.out
                .println("br.com.welravio.trayicon.util.ConsultaServicoRest.confirmarLote(String) " + protocolo);
        HashMap<String, String> parametro = new HashMap<String, String>();
        parametro.put("protocolo", protocolo);
        realizarConsulta(ConstantesAssinadorCliente.URL_FECHAMENTO_PROTOCOLO, parametro);
    }

    /**
     * Envia os parâmetros por POST e devolve o corpo da resposta em UTF-8.
     */
    private String realizarConsulta(String url, HashMap<String, String> parametros) throws Exception {
        if (TrayIconAssinador.isDebugar()) System.out.println("br.com.welravio.trayicon.util.ConsultaServicoRest.realizarConsulta(String, HashMap<String, String>)");
        // Appends t= with the nanosecond clock followed by the thread id, so repeated calls use
        // different URLs; e.g. clock 5000 and thread 1 give "?t=50001".
        URL endereco = new URL(url + "?t=" + System.nanoTime() + Thread.currentThread().getId());
        InputStream reader = null;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        int lidos = 0;

        HttpURLConnection connection = (HttpURLConnection) endereco.openConnection();
        connection.setRequestMethod("POST");
        // The read timeout is 300000 ms, five minutes; no connect timeout is set.
        connection.setReadTimeout(300000);
        connection.setDoOutput(true);
        connection.setRequestProperty("charset", "utf-8");

        String urlParameters = "";
        int i = 0;
        String aux;
        // Joins the pairs as key=value separated by &, in HashMap iteration order, with values
        // written exactly as given; {protocolo=12} becomes "protocolo=12".
        for (String key : parametros.keySet()) {
            if (i > 0) urlParameters += "&";
            aux = key;
            urlParameters += aux + "=" + parametros.get(aux);
            i++;
        }

        byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, which is larger than the character count when the
        // body has non-ASCII text.
        connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
        // try-with-resources closes the request stream once the body is written, before the
        // response is read.
        try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
            wr.write(postData);
        }

        // HttpURLConnection throws here for a status of 400 or above, so callers get an exception
        // rather than an error body.
        reader = connection.getInputStream();
        // Copies the response in 1024-byte chunks until read returns -1.
        while ((lidos = reader.read(bytes)) >= 0) {
            saida.write(bytes, 0, lidos);
        }
        saida.flush();
        saida.close();
        connection.disconnect();
        // Decoded as UTF-8 whatever charset the response headers declare.
        return new String(saida.toByteArray(), "UTF-8");

    }

    /**
     * The timestamp is 17 digits, from the day down to milliseconds, used as both the title and
     * the only paragraph of a Letter page. The PDF bytes and the current time are set on the
     * operation's certificate before assinarPdf runs, and nothing is returned here.
     */
    public void assinarPdfTemporario(IOperacao operacao) throws Exception {
        if (TrayIconAssinador.isDebugar()) System.out.println("br.com.welravio.trayicon.util.ConsultaServicoRest.assinarPdfTemporario(IOperacao)");
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
        String hora = dateFormat.format(new Date());
        Document pdf = new Document(PageSize.LETTER);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Binds the document to baos and must come before open, or the content is not written to
        // the stream.
        PdfWriter.getInstance(pdf, baos);
        if (!pdf.isOpen()) pdf.open();
        pdf.addTitle(hora);
        pdf.add(new Paragraph(hora));
        // Closing finishes the PDF into baos, so toByteArray below gets the complete file.
        pdf.close();
        AssinaturaControle assinatura = new AssinaturaControle();
        operacao.getCertificado().setArquivoEntrada(baos.toByteArray());
        operacao.getCertificado().setDataAssinatura(new Date());
        if (TrayIconAssinador.isDebugar()) System.out.println("ConsultaServicoRest.assinarPdfTemporario 151");
        assinatura.assinarPdf(operacao);
    }

}
