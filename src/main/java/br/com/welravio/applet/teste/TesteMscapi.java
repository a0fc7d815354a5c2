/*
 * Exercises the signing flow by hand. main searches the Windows personal certificate store for a
 * key entry whose alias contains a fixed digit string. It then loads a local PDF, passes the key,
 * certificate and file bytes through ICertificado and Operacao to AssinaturaControle.assinarPdf,
 * and saves the signed result under a timestamped name. main3 concatenates the pages of two PDFs
 * into one file with iText, and main2 prints the current date in a sample pattern; main calls
 * neither of them.
 */
package br.com.welravio.applet.teste;

import br.com.welravio.applet.controle.AssinaturaControle;
import br.com.welravio.applet.negocio.Certificado;
import br.com.welravio.applet.negocio.ICertificado;
import br.com.welravio.applet.negocio.Operacao;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import sun.security.mscapi.SunMSCAPI;

public class TesteMscapi {

	public static void main3(String[] args) throws Exception {
		Document document = new Document();
		FileOutputStream f = new FileOutputStream("C:\\Users\\operador\\Desktop\\desktop\\pdf\\aaa\\arquivoLimpo.pdf");
		
		
		PdfWriter writer = PdfWriter.getInstance(document, f);
		document.open();
		
		PdfContentByte cb = writer.getDirectContent();

		FileInputStream a = new FileInputStream(new File("C:\\Users\\operador\\Desktop\\desktop\\pdf\\aaa\\auto.pdf"));
		FileInputStream b = new FileInputStream(new File("C:\\Users\\operador\\Desktop\\desktop\\pdf\\aaa\\prova1.pdf"));
		
		PdfReader reader = new PdfReader(a);
		// iText numbers pages from 1, hence the inclusive bound; each source page is drawn at
		// origin (0, 0) after a call to document.newPage().
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			document.newPage();
			// import the page from source pdf
			PdfImportedPage page = writer.getImportedPage(reader, i);
			// add the page to the destination pdf
			cb.addTemplate(page, 0, 0);
		}
		
		// Reusing the reader for the second file places its pages after all the pages of the first
		// file in the output.
		reader = new PdfReader(b);
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			document.newPage();
			// import the page from source pdf
			PdfImportedPage page = writer.getImportedPage(reader, i);
			// add the page to the destination pdf
			cb.addTemplate(page, 0, 0);
		}
		
		f.flush();
		// document.close writes the remaining PDF structure into f, so f must be closed only after
		// it.
		document.close();
		f.close();
	}

	public static void main2(String[] args) throws Exception {
		// The pattern repeats HH:mm:ss, so the time is printed twice and followed by the zone
		// name.
		System.out.println(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss HH:mm:ss zzz").format(new Date()));
		
	}
	
	public static void main(String[] args) throws Exception {
		
		SunMSCAPI providerMSCAPI = new SunMSCAPI();
		// Registering the provider makes the "SunMSCAPI" name in getInstance resolvable. A
		// KeyStore must be loaded before its aliases can be listed, and Windows-MY is loaded from
		// the Windows store with null stream and password.
		Security.addProvider(providerMSCAPI);
		KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
		ks.load(null, null);

		Enumeration<String> aliasEnum = ks.aliases();
		while (aliasEnum.hasMoreElements()) {
			String aliasKey = aliasEnum.nextElement();
			// Only entries that hold a private key are printed and considered; entries with only a
			// certificate are skipped.
			if (ks.isKeyEntry(aliasKey)) {
				System.out.println(aliasKey);
				if (aliasKey.indexOf("35138239000107") >= 0) {
					System.out.println(aliasKey);
					PrivateKey chave = (PrivateKey) ks.getKey(aliasKey, null);

					X509Certificate certificate = (X509Certificate) ks.getCertificate(aliasKey);
					
					Signature signature = Signature.getInstance("SHA256withRSA");
					
					signature.initSign(chave);
					FileInputStream arquivo = new FileInputStream(new File("C:\\Users\\operador\\Desktop\\desktop\\pdf\\aaa\\arquivoLimpoCompleto.pdf"));
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					
					int lidos = 0;
					
					// The loop stops at -1; a read of 0 bytes just writes nothing.
					while ((lidos = arquivo.read(buffer)) >= 0) {
						out.write(buffer, 0, lidos);
					}

					out.flush();
					out.close();
					arquivo.close();

					// Bundles the alias, store, signing date, PDF bytes, certificate and key into
					// the ICertificado that Operacao hands to AssinaturaControle.
					ICertificado c = new br.com.welravio.applet.negocio.Certificado();
					c.setAlias(aliasKey);
					c.setKeyStore(ks);
					c.setDataAssinatura(new Date());

					c.setArquivoEntrada(out.toByteArray());
					c.setCertificado(certificate);
					
					c.setChavePrivada(chave);
					
					Operacao operacao = new Operacao();
					operacao.setUsuario("SISTEMA");
					Date date = new Date();

					operacao.setCertificado(c);
					operacao.setExibicao("linear");
					operacao.getCertificado().setDataAssinatura(date);

					br.com.welravio.applet.controle.AssinaturaControle a = new br.com.welravio.applet.controle.AssinaturaControle();
					byte[] retorno = a.assinarPdf(operacao);

					// The millisecond timestamp in the name keeps each run from overwriting the
					// signed file of an earlier run.
					FileOutputStream out2 = new FileOutputStream(new File("C:\\Users\\operador\\Desktop\\desktop\\pdf\\aaa\\arquivoLimpo" + System.currentTimeMillis() + ".pdf"));
					out2.write(retorno);

					out2.flush();
					out2.close();

				}

			}
		}
	}
}
