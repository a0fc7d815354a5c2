/*
 * Builds a fixed-size, non-resizable about dialog showing a classpath image, the product name and
 * the given version, with an OK button that disposes it. The constructor only lays out the
 * components; the caller must make the dialog visible.
 */
package br.com.welravio.trayicon.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Tela "Sobre" do Autenticador/Assinador.
 */
public class ISobreView extends JDialog {

	private final JPanel contentPanel = new JPanel();

	public ISobreView(String versao) {
		setTitle("Sobre o Autenticador/Assinador - SEFAZ-PI");
		setResizable(false);
		setBounds(100, 100, 485, 260);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// A null layout means each child is placed by its own setBounds; the 449-pixel labels
		// starting at x 10 fit inside the 485-pixel dialog width.
		contentPanel.setLayout(null);

		JLabel label = new JLabel("");
		label.setIcon(new ImageIcon(ISobreView.class.getResource("/br/com/welravio/trayicon/view/topo.png")));
		label.setBounds(10, 11, 277, 78);
		contentPanel.add(label);

		JLabel lblNome = new JLabel("Autenticador/Assinador de documentos - SEFAZ-PI");
		lblNome.setFont(new Font("Tahoma", Font.BOLD, 13));
		lblNome.setHorizontalAlignment(SwingConstants.CENTER);
		lblNome.setBounds(10, 100, 449, 20);
		contentPanel.add(lblNome);

		JLabel lblVersao = new JLabel("Versão " + versao);
		lblVersao.setHorizontalAlignment(SwingConstants.CENTER);
		lblVersao.setBounds(10, 130, 449, 20);
		contentPanel.add(lblVersao);

		JButton btnOk = new JButton("OK");
		btnOk.setBackground(Color.WHITE);
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		// x 190 plus half of width 94 puts the button's middle at 237, near the labels' middle of
		// 234.5.
		btnOk.setBounds(190, 170, 94, 29);
		contentPanel.add(btnOk);
	}
}
