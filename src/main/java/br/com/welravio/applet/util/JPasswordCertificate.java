/*
 * A dialog that asks for the password of a named certificate or token. getSenhaCertificado builds
 * it and shows it modally, so the call blocks until the window closes. It then reads the password
 * field, and reports whether OK was pressed through the one-element confirmaSenha array. OK, or
 * Enter in the password field, sets confirma and disposes the dialog; Cancelar and the window's
 * close button dispose it without setting confirma.
 */
package br.com.welravio.applet.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class JPasswordCertificate extends JDialog {

	private final JPanel contentPanel = new JPanel();
	/**
	 * Set to true only by OK; it is read after the modal dialog has closed.
	 */
	private boolean confirma = false;
	private JPasswordField txtSenha;
	private JTextField txtNome;
	private JButton btnOk;
	
	
	
	/**
	 * @return the txtNome
	 */
	public JTextField getTxtNome() {
		return txtNome;
	}

	/**
	 * @return the confirma
	 */
	public boolean isConfirma() {
		return confirma;
	}
	


	/**
	 * @return the txtSenha
	 */
	public JPasswordField getTxtSenha() {
		return txtSenha;
	}

	public static void main(String[] args) {
		try {
			// One-element array used as an output parameter for the confirmation flag.
			String[] confirma = new String[1];
			String senha = getSenhaCertificado("Teste", "Token - A3", confirma);
			
			System.out.println(senha + " - " + confirma[0]);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getSenhaCertificado(String titulo, String nomeCertificado, String[] confirmaSenha) {
		JPasswordCertificate tela = new JPasswordCertificate();
		tela.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		tela.setTitle(titulo);
		tela.getTxtNome().setText(nomeCertificado);
		// Because the dialog is modal, setVisible below blocks until it is disposed; the field
		// values are then read from the disposed components, which still exist.
		tela.setModal(true);
		tela.setLocationRelativeTo(null);
		
		tela.setVisible(true);
		
		String senha = tela.getTxtSenha().getText();
		
		// confirmaSenha needs at least one element; it ends holding "1" after OK and is emptied
		// otherwise.
		confirmaSenha[0] = "";
		if (tela.isConfirma()) {
			confirmaSenha[0] = "1";
		}
		
		// Removes every space, not only leading and trailing ones; for example " a b " becomes
		// "ab". A blank password, or one made only of spaces, is returned as null whatever
		// confirma is.
		senha = senha.replace(" ", "");
		
		if (senha.length() == 0) {
			senha = null;
		}
		
		return senha;
	}

	/**
	 * Create the dialog.
	 */
	public JPasswordCertificate() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Puts the cursor in the password field as soon as the window opens, so the user
				// can type at once.
				txtSenha.requestFocus();
			}
		});
		setResizable(false);
		setBounds(100, 100, 550, 312);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBackground(Color.WHITE);
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Uses absolute layout: each component below is placed by setBounds at fixed coordinates
		// inside the 550 x 312 dialog.
		contentPanel.setLayout(null);
		
		JButton btnCancelar = new JButton("Cancelar");
		btnCancelar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		btnCancelar.setBackground(Color.WHITE);
		btnCancelar.setBounds(404, 229, 94, 29);
		contentPanel.add(btnCancelar);
		
		txtNome = new JTextField();
		txtNome.setEditable(false);
		txtNome.setBounds(231, 140, 267, 28);
		contentPanel.add(txtNome);
		txtNome.setColumns(10);
		
		JLabel lblNome = new JLabel("Nome:");
		lblNome.setBounds(178, 146, 61, 16);
		contentPanel.add(lblNome);
		
		JLabel lblSenha = new JLabel("Senha:");
		lblSenha.setBounds(178, 185, 61, 16);
		contentPanel.add(lblSenha);
		
		txtSenha = new JPasswordField();
		txtSenha.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					// Enter triggers the same action as clicking OK, so confirma is set and the
					// dialog closes.
					btnOk.doClick();
				}
			}
		});
		txtSenha.setBounds(231, 179, 267, 28);
		contentPanel.add(txtSenha);
		
		btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirma = true;
				dispose();
			}
		});
		btnOk.setBackground(Color.WHITE);
		btnOk.setBounds(298, 229, 94, 29);
		contentPanel.add(btnOk);
		
		JLabel lblIntroduzaASenha = new JLabel("Introduza a senha do token");
		lblIntroduzaASenha.setForeground(Color.BLACK);		
		lblIntroduzaASenha.setBounds(178, 112, 320, 16);
		contentPanel.add(lblIntroduzaASenha);
		
		JLabel lblNewLabel = new JLabel("");
		// The background image is added last; with a null layout, the components added earlier are
		// painted over it.
		lblNewLabel.setIcon(new ImageIcon(JPasswordCertificate.class.getResource("/br/com/welravio/applet/util/fundo-tela.png")));
		lblNewLabel.setBounds(6, 6, 538, 242);
		contentPanel.add(lblNewLabel);
	}
}
