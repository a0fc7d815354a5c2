/*
 * Reads files from fixed local paths and either prints them as Base64 text, with or without gzip
 * compression first, or reverses the compressed form by decoding a Base64 line, gunzipping it and
 * writing the bytes out. main runs only the decode path. zipEencode prints the kind of text that
 * zipEdecode expects on the first line of its input file.
 */
package br.com.welravio.applet.teste;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class EncodaArquivo {

	public static void main(String[] args) throws Exception {
		zipEdecode();

	}

	public static void encode() throws Exception {
		FileInputStream fp = new FileInputStream(new File(
				"C:\\Users\\usuario\\Documents\\CTA\\IPVA 2013.pdf"));
		byte buffer[] = new byte[1024];
		int tam = 0;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// read returns -1 at end of file, and only the tam bytes filled in each pass are copied,
		// so the last partial buffer adds no stale bytes.
		while ((tam = fp.read(buffer)) > 0) {
			saida.write(buffer, 0, tam);
		}

		saida.flush();
		saida.close();

		String base64 = Base64.encode(saida.toByteArray());
		System.out.println(base64);
	}

	public static void zipEencode() throws Exception {
		FileInputStream fp = new FileInputStream(new File(
				"C:\\Users\\usuario\\Documents\\PESSOAL\\teste\\erro\\luz.pdf"));
		byte buffer[] = new byte[1024];
		int tam = 0;
		ByteArrayOutputStream entrada = new ByteArrayOutputStream();
		while ((tam = fp.read(buffer)) > 0) {
			entrada.write(buffer, 0, tam);
		}

		entrada.flush();
		entrada.close();

		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(saida);

		gzip.write(entrada.toByteArray());

		gzip.flush();
		// close finishes the gzip stream and writes its trailer, so saida is read only after it;
		// reading earlier would encode an incomplete gzip stream.
		gzip.close();

		String base64 = Base64.encode(saida.toByteArray());
		System.out.println(base64);

	}

	public static void zipEdecode() throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(new File("C:\\Users\\usuario\\Documents\\PESSOAL\\teste\\erro\\entrada.txt")));
		
		// Somente a primeira linha do arquivo contém o conteúdo codificado.
		String linha = reader.readLine();
		
		// If the input file is empty, readLine returns null and this call throws.
		byte[] b = Base64.decode(linha.toString());

		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// The decoded bytes must begin with a gzip header, as zipEencode produces, or the
		// GZIPInputStream constructor throws.
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(b));

		byte[] buffer = new byte[4096];

		int lidos = 0;

		while ((lidos = gzip.read(buffer)) > 0) {
			saida.write(buffer, 0, lidos);
		}
		
		// The output file is only created after all decompression has succeeded, and the whole
		// inflated content is written in one call.
		FileOutputStream fout = new FileOutputStream(new File("C:\\Users\\usuario\\Documents\\PESSOAL\\teste\\erro\\retorno.txt"));
		
		fout.write(saida.toByteArray());
		fout.flush();
		
		fout.close();
	}

}
