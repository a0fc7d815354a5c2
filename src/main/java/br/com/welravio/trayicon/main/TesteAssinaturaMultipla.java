/*
 * Manual test driver for the signing utility. It loads a PDF from a fixed local directory, passes
 * it to Assinatura with the display option exibicao=padraoh, and writes the Base64-decoded result
 * to a new file named with the current milliseconds. teste1 passes the PDF content as Base64 text,
 * while teste2 copies the file first and passes its path. Only teste1 is run by main.
 */
package br.com.welravio.trayicon.main;

import br.com.welravio.applet.util.Base64;
import br.com.welravio.plugin.assinador.util.Assinatura;

import de.javasoft.plaf.synthetica.SyntheticaSilverMoonLookAndFeel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.HashMap;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class TesteAssinaturaMultipla {

	public static void main(String[] args) {
		TesteAssinaturaMultipla.teste1();
	}

	public static void teste1() {
		try {
			// The look and feel is installed before signing so it applies to any Swing window
			// opened afterwards; if it is unsupported, the first catch reports it and nothing is
			// signed.
			UIManager.setLookAndFeel(new SyntheticaSilverMoonLookAndFeel());
			String diretorio = "C:\\Users\\usuario\\a\\";
			String pdf = diretorio + "arquivoNovoAssinado" + System.currentTimeMillis() + ".pdf";
			String pdfArquivoBase = diretorio + "arquivoParaAssinar.pdf";
			Assinatura assinatura = new Assinatura();
			HashMap<String, String> parametros = new HashMap<String, String>();
			parametros.put("exibicao", "padraoh");
			byte[] arquivoBase = Files.readAllBytes(Paths.get(pdfArquivoBase));
			String arquivo = Base64.encode(arquivoBase);
			arquivoBase = null;
			System.gc();

			String retorno = assinatura.assinarArquivo(arquivo, parametros, 1);
			// A null result writes no output file.
			if (retorno != null) {
				Files.write(Paths.get(pdf), Base64.decode(retorno));
			}
		} catch (UnsupportedLookAndFeelException | ParseException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

	public static void teste2() {
		try {
			UIManager.setLookAndFeel(new SyntheticaSilverMoonLookAndFeel());
			String diretorio = "C:\\Users\\usuario\\a\\";
			String pdf = diretorio + "arquivoNovoAssinado" + System.currentTimeMillis() + ".pdf";
			String pdfArquivoBase = diretorio + "arquivoParaAssinar.pdf";
			Assinatura assinatura = new Assinatura();
			HashMap<String, String> parametros = new HashMap<String, String>();
			parametros.put("exibicao", "padraoh");

			byte[] arquivoBase = Files.readAllBytes(Paths.get(pdfArquivoBase));
			// The timestamped copy at pdf is what gets signed, and the result goes to pdf2, a
			// second timestamped name.
			Files.write(Paths.get(pdf), arquivoBase);
			arquivoBase = null;
			System.gc();
			String pdf2 = diretorio + "arquivoNovoAssinado" + System.currentTimeMillis() + ".pdf";

			String retorno = assinatura.assinarArquivoIndividual(pdf, parametros, 1);
			if (retorno != null) {
				Files.write(Paths.get(pdf2), Base64.decode(retorno));
			}
		} catch (UnsupportedLookAndFeelException | ParseException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

}
