/*
 * Background loop that polls both ServletClient endpoints every five seconds and stops for good on
 * the first exception. Refused connections and HTTP error statuses show a generic retry-later
 * message. Any other exception shows its class, message and top stack frame. In every case the
 * loop flag is cleared, the thread is interrupted through pararRequisicoes, and the tray is
 * switched via sysTrayIconAddPendente.
 */
package br.com.welravio.trayicon.cliente;

import java.net.ConnectException;

import javax.swing.JOptionPane;

import org.jsoup.HttpStatusException;

public class ThreadCliente extends Thread {
	private ServletClient servlet;
	/**
	 * Cleared only by the catch blocks below; nothing outside this class can reset it.
	 */
	private boolean confirma = true;

	public ThreadCliente(ServletClient servlet) {
		this.servlet = servlet;
	}

	public void run() {
		while (this.confirma) {
			try {
				Thread.sleep(5000L);
				this.servlet.verificarRequisicao();
				this.servlet.verificarRequisicaoCredenciamento();
			} catch (ConnectException ex) {
				this.confirma = false;
				JOptionPane.showMessageDialog(null,
						"Erro: N\ufffdo foi possivel conectar ao servidor, por favor tente novamente mais tarde.");

				this.servlet.pararRequisicoes();
				this.servlet.getTray().sysTrayIconAddPendente();
			} catch (HttpStatusException ex) {
				this.confirma = false;
				JOptionPane.showMessageDialog(null,
						"Erro: N\ufffdo foi possivel conectar ao servidor, por favor tente novamente mais tarde.");

				this.servlet.pararRequisicoes();
				this.servlet.getTray().sysTrayIconAddPendente();
			} catch (Exception ex) {
				this.confirma = false;
				JOptionPane.showMessageDialog(null, "Erro ao conectar ao servidor da SEFAZ-PI: "
						+ ex.getClass().getName() + " : " + ex.getMessage() + "\n pilha "
						+ ex.getStackTrace()[0].getClassName() + " method " + ex.getStackTrace()[0].getMethodName()
						+ " : linha " + ex.getStackTrace()[0].getLineNumber() + "\n\n Por favor entre em contato com a SEFAZ.");

				this.servlet.pararRequisicoes();
				this.servlet.getTray().sysTrayIconAddPendente();
			}
		}
	}
}
