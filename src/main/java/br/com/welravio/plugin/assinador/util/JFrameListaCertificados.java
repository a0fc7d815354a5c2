/*
 * Swing window that lists certificate aliases in one read-only column and records which
 * certificate the user picks. The caller sets the list with setListaCertificados and then calls
 * preencherTabela. Selecting a row stores the matching list element and enables Selecionar. Each
 * way out sets fechado to true and disposes the window, and Fechar and the title-bar close also
 * set the selection to null.
 */
package br.com.welravio.plugin.assinador.util;

import br.com.welravio.applet.negocio.ICertificado;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class JFrameListaCertificados extends JFrame {

	private JPanel contentPane;
	private JTable table;
	private List<ICertificado> listaCertificados;
	private JButton btnSelecionar;
	/**
	 * Points to this instance once the constructor finishes; the listeners and preencherTabela
	 * reach the window's state through it.
	 */
	private JFrameListaCertificados frame;
	/**
	 * Becomes true when the window is dismissed by either button or by the close box.
	 */
	private boolean fechado = false;
	/**
	 * Holds the last selected certificate and keeps it after the row is deselected, until a
	 * closing path sets it to null.
	 */
	private ICertificado certificadoSelecionado = null;
	private JLabel lblNewLabel_1;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread, with an empty table because no
		// list is set.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					JFrameListaCertificados frame = new JFrameListaCertificados();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * @param certificadoSelecionado the certificadoSelecionado to set
	 */
	public void setCertificadoSelecionado(ICertificado certificadoSelecionado) {
		this.certificadoSelecionado = certificadoSelecionado;
	}
	
	/**
	 * @return the frame
	 */
	public JFrameListaCertificados getFrame() {
		return frame;
	}
	
	/**
	 * @param fechado the fechado to set
	 */
	public void setFechado(boolean fechado) {
		this.fechado = fechado;
	}
	
	/**
	 * @return the fechado
	 */
	public boolean isFechado() {
		return fechado;
	}
	
	/**
	 * @return the certificadoSelecionado
	 */
	public ICertificado getCertificadoSelecionado() {
		return certificadoSelecionado;
	}

	/**
	 * @param listaCertificados the listaCertificados to set
	 */
	public void setListaCertificados(List<ICertificado> listaCertificados) {
		this.listaCertificados = listaCertificados;
	}
	

	/**
	 * @return the listaCertificados
	 */
	public List<ICertificado> getListaCertificados() {
		return listaCertificados;
	}
	
	
	/**
	 * Needs listaCertificados set beforehand, and a null list throws NullPointerException; it
	 * replaces the model with one row per certificate, in list order, each holding the alias.
	 */
	public void preencherTabela(){
		
		DefaultTableModel dados = new DefaultTableModel(
				new String[] { "Certificado" },
				this.listaCertificados.size()){
			// The model has only column 0, so only the first flag is read; false keeps every cell
			// read-only.
			boolean[] columnEditables = new boolean[] {
			 		    false, false, false, false
			 		};
			@Override
 		    public boolean isCellEditable(int row, int column) {
 		        return columnEditables[column];
 		    }
		};

		int totalRegistros = this.listaCertificados.size();
		
		for (int i = 0; i < totalRegistros; i++) {
			
			ICertificado aux = this.listaCertificados.get(i);
			
			dados.setValueAt(aux.getAlias(), i, 0);
		}
		// Replacing the model discards the previous rows and any selection.
		this.table.setModel(dados);
		this.frame.getContentPane().repaint();
    
	}
	/**
	 * Create the frame.
	 */
	public JFrameListaCertificados() {
		
		setTitle("Selecione o seu certificado...");
		setResizable(false);
		// The title-bar close does nothing by itself; the windowClosing handler below sets the
		// selection to null, marks the window closed and disposes it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 450, 388);
		contentPane = new JPanel();
		contentPane.setBackground(Color.WHITE);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		JLabel lblNewLabel = new JLabel("Selecione o seu certificado na lista abaixo:");
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				frame.setCertificadoSelecionado(null);
				frame.setFechado(true);
				dispose();
			}
		});
		
		btnSelecionar = new JButton("Selecionar");
		btnSelecionar.addActionListener(new ActionListener() {
			// Keeps the current selection, unlike Fechar and the close box.
			public void actionPerformed(ActionEvent evento) {
				frame.setFechado(true);
				dispose();
			}
		});
		// Only the selection listener enables it, once a row is selected.
		btnSelecionar.setEnabled(false);
		
		JScrollPane scrollPane = new JScrollPane();
		
		lblNewLabel_1 = new JLabel("");
		lblNewLabel_1.setIcon(new ImageIcon(JFrameListaCertificados.class.getResource("/br/com/welravio/applet/util/topo.png")));
		
		JButton btnFechar = new JButton("Fechar");
		btnFechar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evento) {
				frame.setCertificadoSelecionado(null);
				frame.setFechado(true);
				dispose();
			}
		});
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPane.createParallelGroup(Alignment.LEADING)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 414, Short.MAX_VALUE)
						.addComponent(lblNewLabel)
						.addComponent(lblNewLabel_1)
						.addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup()
							.addComponent(btnFechar, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 252, Short.MAX_VALUE)
							.addComponent(btnSelecionar)))
					.addContainerGap())
		);
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addComponent(lblNewLabel_1)
					.addPreferredGap(ComponentPlacement.RELATED, 15, Short.MAX_VALUE)
					.addComponent(lblNewLabel)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 173, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnSelecionar)
						.addComponent(btnFechar))
					.addGap(35))
		);
		
		table = new JTable();
		table.setBorder(new MatteBorder(1, 1, 1, 1, Color.LIGHT_GRAY));
		table.setModel(new DefaultTableModel(
			new Object[][] {
			},
			new String[] {
				"Certificado"
			}
		) {
			boolean[] columnEditables = new boolean[] {
				false
			};
			public boolean isCellEditable(int row, int column) {
				return columnEditables[column];
			}
		});
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent evento) {
				// The row index is used as the list index, which matches because preencherTabela
				// fills rows in list order and no sorter is set; deselecting keeps the earlier
				// choice but disables Selecionar.
				if(frame.table.getSelectedRow() != -1){
					frame.certificadoSelecionado =   frame.listaCertificados.get(frame.table.getSelectedRow());
				}
				
				frame.btnSelecionar.setEnabled(frame.table.getSelectedRow() != -1);
				
			}
		});
		scrollPane.setViewportView(table);
		contentPane.setLayout(gl_contentPane);
		
		
		// Assigned last; the listeners that read frame run only on later events, after this
		// assignment.
		frame = this;
	}
}
