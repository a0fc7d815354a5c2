/*
 * Starts the tray program and picks its menu items the way a user would. item finds a labelled
 * entry in the tray icon's popup, and clicar fires its first listener on the event thread. The
 * test thread then waits for the resulting window through janela and reads its fields. Other tests
 * call ColetaDadosCertificado and JFrameListaCertificados directly.
 */
package br.com.welravio.trayicon.main;

import static br.com.welravio.Apoio.*;
import static org.junit.Assert.*;

import br.com.welravio.trayicon.form.DadosCertificadoForm;
import br.com.welravio.trayicon.util.ColetaDadosCertificado;
import br.com.welravio.trayicon.util.JFrameListaCertificados;
import br.com.welravio.trayicon.view.IDadosCertificadoView;
import br.com.welravio.trayicon.view.ISobreView;

import java.awt.EventQueue;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Os itens do menu da bandeja escolhidos como uma pessoa os escolhe. */
public class MenuBandejaTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		responderDialogos();
		// All tests work through the tray icon this creates.
		TrayIconAssinador.main(new String[0]);
	}

	/**
	 * Depth-first search that goes into submenus and returns the first item whose label matches,
	 * or null.
	 */
	static MenuItem item(Menu menu, String nome) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getLabel().equals(nome)) {
				return item;
			}
			MenuItem interno = item instanceof Menu ? item((Menu) item, nome) : null;
			if (interno != null) {
				return interno;
			}
		}
		return null;
	}

	/** Clica no item do menu da bandeja (os ouvintes rodam na thread de eventos, como num clique). */
	static void clicar(String nome) {
		// Uses the first tray icon and only the first listener of the item.
		MenuItem item = item(SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu(), nome);
		// invokeLater returns at once, so the test thread is free to wait for the window that the
		// action opens.
		EventQueue.invokeLater(() -> item.getActionListeners()[0]
				.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, nome)));
	}

	@Test
	public void mostraOsDadosDoCertificado() throws Exception {
		clicar("Mostrar informações de certificado(s)");
		IDadosCertificadoView tela = janela(IDadosCertificadoView.class, w -> true);
		assertEquals("Dados do certificado", tela.getTitle());
		assertEquals("12345678901", tela.getTxtCpfCnpj().getText());
		assertEquals("FULANO DE TAL:12345678901", tela.getTxtRazaoSocial().getText());
		assertEquals("01/01/1980", tela.getTxtDataNascimento().getText());
		assertEquals("12345678912", tela.getTxtPisPasep().getText());
		assertEquals("123456789012345", tela.getTxtRG().getText());
		// The screen splits the issuer and UF, which coletarInformacoesCertificado returns joined
		// as "SSPPI".
		assertEquals("SSP", tela.getTxtOrgaoExpeditor().getText());
		assertEquals("PI", tela.getTxtUF().getText());
		assertEquals("12345", tela.getTxtNumeroOab().getText());
		assertEquals("fulano@exemplo.gov.br", tela.getTxtEmail().getText());
		assertEquals("A3", tela.getTxtTipoCertificado().getText());
		// Only the dd/MM/yyyy format is checked, since the expiry date depends on the certificate.
		assertTrue(tela.getTxtDataVencimento().getText().matches("\\d\\d/\\d\\d/\\d{4}"));
		EventQueue.invokeAndWait(tela::dispose);
	}

	@Test
	public void assinaUmPdfDesteComputador() throws Exception {
		File arquivo = File.createTempFile("local", ".pdf");
		Files.write(arquivo.toPath(), pdf(1));
		MENSAGENS.clear();
		clicar("Assinar documento PDF neste computador");
		// The chooser is found inside whichever dialog contains one. The file is selected and
		// approved on the event thread.
		JFileChooser escolha = busca(janela(JDialog.class, d -> busca(d, JFileChooser.class) != null), JFileChooser.class);
		EventQueue.invokeAndWait(() -> {
			escolha.setSelectedFile(arquivo);
			escolha.approveSelection();
		});
		// Waits up to 60 s for the success message. The file is then re-read in place and must
		// hold one signature.
		esperar(() -> MENSAGENS.contains("Arquivo assinado digitalmente com sucesso."), ok -> ok, 60);
		assertTrue(MENSAGENS.toString(), MENSAGENS.contains("Arquivo assinado digitalmente com sucesso."));
		assertEquals(1, assinaturas(Files.readAllBytes(arquivo.toPath())).size());
		arquivo.delete();
	}

	@Test
	public void mostraAVersao() throws Exception {
		clicar("Sobre o Autenticador/Assinador - SEFAZ-PI");
		ISobreView tela = janela(ISobreView.class, w -> true);
		assertTrue(todos(tela.getContentPane()).stream()
				.anyMatch(c -> c instanceof JLabel && "Versão 8.5.0".equals(((JLabel) c).getText())));
		EventQueue.invokeAndWait(() -> botao(tela.getContentPane(), "OK").doClick());
		// esperar returns the last value read, so false means the window was hidden within 10 s.
		assertFalse(esperar(tela::isShowing, v -> !v, 10));
	}

	@Test
	public void coletaDosDadosPessoaEEmpresa() throws Exception {
		ColetaDadosCertificado coleta = new ColetaDadosCertificado();
		// For a person the CPF and OAB data are read. For a company the CNPJ and the responsible
		// person's CPF, name and birth date are read.
		DadosCertificadoForm pessoa = coleta.coletar(certificado("pessoa.p12"));
		assertEquals("12345678901", pessoa.getCpfCnpj());
		assertEquals("12345", pessoa.getNumeroOAB());
		assertEquals("PI", pessoa.getUfOAB());
		DadosCertificadoForm empresa = coleta.coletar(certificado("empresa.p12"));
		assertEquals("35138239000107", empresa.getCpfCnpj());
		assertEquals("98765432100", empresa.getCpfPessoaFisicaResponsavel());
		assertEquals("BELTRANO RESPONSAVEL", empresa.getNomePessoaFisicaResponsavel());
		assertEquals("02/02/1970", empresa.getDataNascimento());
		assertEquals("A1", coleta.getTipoCertificado(certificado("empresa.p12")));
		// With no alternative names, the type still comes from the policy and the name comes from
		// the subject.
		X509Certificate semNomesAlternativos = emitir("S1", true, 30, "2.16.76.1.2.101.1", null).getCertificado();
		assertEquals("S1", coleta.getTipoCertificado(semNomesAlternativos));
		assertEquals("S1", coleta.coletar(semNomesAlternativos).getNome());
	}

	@Test
	public void listaDeCertificadosFechadaSemSelecionar() throws Exception {
		JFrameListaCertificados lista = new JFrameListaCertificados();
		lista.getFrame().setListaCertificados(List.of(emitir("LISTA", true, 30, "2.16.76.1.2.3.1", null)));
		lista.getFrame().preencherTabela();
		// Closing the window while a row is selected marks it closed but leaves no selected
		// certificate.
		EventQueue.invokeAndWait(() -> {
			busca(lista, JTable.class).setRowSelectionInterval(0, 0);
			lista.dispatchEvent(new WindowEvent(lista, WindowEvent.WINDOW_CLOSING));
		});
		assertTrue(lista.isFechado());
		assertNull(lista.getCertificadoSelecionado());
	}
}
