/*
 * Finds, loads and checks digital certificates for signing. It opens either the Windows personal
 * store through SunMSCAPI or a PKCS#11 token whose native library paths come from a
 * driver.properties resource, asking for the PIN through JPasswordCertificate. Key entries are
 * copied into ICertificado objects, and holder data is read from the subject alternative names.
 * validarCertificado builds a path from the entry's own key store, validates it with PKIX against
 * anchors from truststore.jks, and compares the certificate's CPF/CNPJ with the logged user.
 * Instance fields carry results between calls: driver presence, attempt exhaustion, the last path
 * failure cause and the last path text.
 */
package br.com.welravio.applet.controle;

import br.com.welravio.applet.constantes.ConstantesPropriedades;
import br.com.welravio.applet.excecao.AppletException;
import br.com.welravio.applet.excecao.DriverInexistenteException;
import br.com.welravio.applet.excecao.GenericAppletException;
import br.com.welravio.applet.excecao.SenhaInvalidaException;
import br.com.welravio.applet.excecao.ValidacaoCRLException;
import br.com.welravio.applet.excecao.ValidacaoCadeiaException;
import br.com.welravio.applet.excecao.ValidacaoUsuarioException;
import br.com.welravio.applet.negocio.Certificado;
import br.com.welravio.applet.negocio.ICertificado;
import br.com.welravio.applet.util.JPasswordCertificate;
import br.com.welravio.applet.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class CertificadoControle {

	/**
	 * Set to true as soon as a configured PKCS#11 library yields a key store instance; the driver
	 * scans reset it to false when they start.
	 */
	private boolean existePkcs11;
	/**
	 * Raised when a PIN prompt loop runs out of attempts, so callers can tell exhaustion apart
	 * from a cancelled prompt, which also returns null.
	 */
	private boolean numeroTentativasExcedido;
	/**
	 * Cause of the last failed path validation, appended to the untrusted-authority message; it
	 * starts as an empty Throwable so that message can be built before any failure.
	 */
	private Throwable cause = new Throwable();
	/**
	 * Text form of the last CertPath built in validarCadeia.
	 */
	private String token = null;
	/**
	 * When true, validarCertificado skips chain validation and goes straight to the revocation and
	 * CPF checks.
	 */
	private boolean semFim = false;

	public CertificadoControle() {
	}

	public boolean isNumeroTentativasExcedido() {
		return numeroTentativasExcedido;
	}

	public void setNumeroTentativasExcedido(boolean numeroTentativasExcedido) {
		this.numeroTentativasExcedido = numeroTentativasExcedido;
	}

	public boolean isExistePkcs11() {
		return existePkcs11;
	}

	public void setExistePkcs11(boolean existePkcs11) {
		this.existePkcs11 = existePkcs11;
	}

	/**
	 * Registers a SunPKCS11 provider for a native library chosen by file and returns an unloaded
	 * PKCS11 key store, so the caller must call load with the PIN before reading entries. The
	 * leading "--" makes SunPKCS11.configure read the text that follows as inline configuration
	 * rather than as a file name. Any failure, including an Error from the native library, becomes
	 * a GenericAppletException.
	 */
	public KeyStore carregarKeyStoreViaArquivo(File file) throws AppletException {
		StringBuilder conf = new StringBuilder();
        conf.append("name = ").append("token").append("\n\r")
                .append("library = ").append(file.getAbsolutePath())
                .append("\n\r")
                .append("showInfo = true\n\r");


        Provider provider = null;
        KeyStore ks = null;

		try {
			provider = Security.getProvider("SunPKCS11").configure("--" + conf);

			Security.addProvider(provider);

			ks = KeyStore.getInstance("PKCS11");

		} catch (Exception ex) {
			throw new GenericAppletException("Driver não foi carregado : " + ex.getMessage());
		} catch (Throwable to) {
			throw new GenericAppletException("Driver não foi carregado : " + to.getMessage());
		}		

		return ks;
	}

	/**
	 * Uses os as a property-key prefix and tries the libraries listed as os1, os2 and so on in
	 * driver.properties. It returns an unloaded PKCS11 key store from one that configures, and
	 * throws DriverInexistenteException when none does.
	 */
	public KeyStore carregarKeyStore(String os) throws AppletException {
		Provider provider = null;
		KeyStore ks = null;

		String lib = os;
		if (lib == null) {
			throw new GenericAppletException("Sistema operacional não suportado");
		}

		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		InputStream inputLib = null;

		Properties p = new Properties();

		try {
			// Looks for driver.properties through the system class loader first, then relative to
			// this class, then relative to ConstantesPropriedades and then through its class
			// loader, stopping at the first stream found.
			inputLib = classLoader.getResourceAsStream("driver.properties");

			if (inputLib == null) {
				inputLib = this.getClass().getResourceAsStream("driver.properties");
				if (inputLib == null) {
					inputLib = ConstantesPropriedades.class.getResourceAsStream("driver.properties");
				}

				if (inputLib == null) {
					inputLib = ConstantesPropriedades.class
							.getClassLoader()
							.getResourceAsStream("driver.properties");
				}

				if (inputLib == null) {
					throw new GenericAppletException("Erro ao ler arquivo de biblioteca de drivers");
				}
			}

			p.load(inputLib);

		} catch (Exception ex) {
			throw new GenericAppletException(ex,
					"Erro ao ler arquivo de biblioteca de drivers");
		}

		for (int j = 1; j <= 15; j++) {
			// The inner loop ends at the first missing key: with only l1 and l2 defined and os
			// "l", the lookup of l3 returns null and ends that pass. A library that fails to
			// configure is skipped without a message.
			for (int i = 1; i <= 99; i++) {
				String caminhoLib = null;
				try {
					caminhoLib = p.getProperty(lib + i);
					if (caminhoLib == null) {
						break;
					}

				} catch (Exception ex) {
					break;
				}

				StringBuilder conf = new StringBuilder();
				conf.append("name = ").append("teste").append("\n\r")
						.append("library = ").append(caminhoLib)
						.append("\n\r").append("showInfo = false");

				try {
					provider = Security.getProvider("SunPKCS11").configure("--" + conf);

					Security.addProvider(provider);

					ks = KeyStore.getInstance("PKCS11");

					// Leaves the inner loop once a key store exists; ks keeps that value for the
					// null check below.
					break;

				} catch (Exception e) {}
				catch (Throwable e) {}
			}
		}

		if (ks == null) {
			throw new DriverInexistenteException();
		}

		return (ks);
	}

	/**
	 * Checks only the first key entry on the token. Its subject CN is compared with
	 * nomeCertificado and the scan stops there, so a token whose first key belongs to another
	 * holder gives false. A token with no key entries also gives false. The store must already be
	 * loaded.
	 */
	private boolean validaDriverPkcs11(String nomeCertificado, KeyStore ks) throws Exception {
		boolean retorno = false;
		String aliasKey;
		Enumeration<String> aliasEnum = ks.aliases();
		boolean encontrou = false;
		while (aliasEnum.hasMoreElements()) {
			aliasKey = aliasEnum.nextElement();
			if (ks.isKeyEntry(aliasKey)) {
				X509Certificate certificate = (X509Certificate) ks.getCertificate(aliasKey);

				X500Name x500name = new X500Name(certificate.getSubjectX500Principal()
						.getName());
				RDN cn = x500name.getRDNs(BCStyle.CN)[0];
				String nome = IETFUtils.valueToString(cn.getFirst().getValue());
				retorno = nome.equals(nomeCertificado);
				break;
			}
		}

		return retorno;
	}

	/**
	 * Works in two phases. First it probes every library listed under the OS initial, keeping the
	 * config text of each one that yields a PKCS11 key store and removing its provider again.
	 * Then, if any library worked, it asks for the PIN and tries it on every kept library until
	 * one holds a certificate with CN nomeCertificado. aliasCertificado caches the accepted PIN
	 * per certificate name, and later PINs must equal it. It returns null on cancel or when
	 * attempts run out.
	 */
	public KeyStore carregarDriversPkcs11(String sistemaOperacional,
			String nomeCertificado,
			HashMap<String, String> aliasCertificado) throws Exception {

		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		InputStream inputLib = null;

		Properties p = new Properties();

		boolean retorno = false;
		KeyStore ks = null;
		Provider provider = null;

		try {
			inputLib = classLoader.getResourceAsStream("driver.properties");

			if (inputLib == null) {
				inputLib = this.getClass().getResourceAsStream("driver.properties");
				if (inputLib == null) {
					inputLib = ConstantesPropriedades.class.getResourceAsStream("driver.properties");
				}

				if (inputLib == null) {
					inputLib = ConstantesPropriedades.class
							.getClassLoader()
							.getResourceAsStream("driver.properties");
				}

				if (inputLib == null) {
					throw new GenericAppletException("driver.properties");
				}
			}

			p.load(inputLib);

		} catch (Exception ex) {
			throw ex;
		}

		this.existePkcs11 = false;

		// Only the lower-cased first letter of the OS name selects the keys: "Linux" reads l1, l2,
		// ... and "Mac OS X" reads m1, m2, ...
		String lib = sistemaOperacional.toLowerCase().substring(0, 1);
		boolean tentarSenhaOutrosDrivers = false;

		Collection<String> provedores = new ArrayList<String>();

		String provedorCertificado;

		// Keys are read in order up to 99, and the scan ends at the first gap, so l3 is never read
		// if l2 is missing.
		for (int i = 1; i <= 99; i++) {
			String caminhoLib = null;
			try {
				caminhoLib = p.getProperty(lib + i);
				if (caminhoLib == null) {
					break;
				}

			} catch (Exception ex) {
				break;
			}

			StringBuilder conf = new StringBuilder();
			conf.append("name = ").append("teste").append("\n\r")
					.append("library = ").append(caminhoLib)
					.append("\n\r").append("showInfo = false");

			try {

				provedorCertificado = conf.toString();

				provider = Security.getProvider("SunPKCS11").configure("--" + conf);

				Security.addProvider(provider);

				ks = KeyStore.getInstance("PKCS11");

				provedores.add(provedorCertificado);

				// The probe provider is removed at once; the PIN phase rebuilds it from the saved
				// config text.
				Security.removeProvider(provider.getName());

				ks = null;

				this.existePkcs11 = true;

			} catch (Exception e) {} catch (Throwable e) {}
		}

		if (this.existePkcs11) {
			this.numeroTentativasExcedido = false;
			boolean senhaCorreta = false;
			// The attempt budget shown in the dialog title. Starting from 14, thirteen failures
			// bring it down to 1 and the fourteenth sets numeroTentativasExcedido and returns
			// null.
			int contador = 14;

			while (!senhaCorreta) {
				String titulo = "Certificado Digital"
						+ " - Numero de tentativas restantes: " + contador;
				String[] confirmaSenha = new String[1];
				String senhaTela = JPasswordCertificate.getSenhaCertificado(
						titulo, nomeCertificado, confirmaSenha);

				// An empty confirmation value from the dialog ends the method with null while
				// existePkcs11 stays true and numeroTentativasExcedido stays false, which keeps it
				// distinct from running out of attempts.
				if (confirmaSenha[0].equals("")) {
					this.existePkcs11 = true;
					this.numeroTentativasExcedido = false;
					ks = null;
					return ks;
				}

				// Tenta a senha informada em cada driver disponivel
				for (String prov : provedores) {
					// Each pass rebuilds a provider from the saved text and loads the token with
					// the typed PIN.
					provider = Security.getProvider("SunPKCS11").configure("--" + prov);

					Security.addProvider(provider);

					ks = KeyStore.getInstance("PKCS11");

					try {

						char[] senha = senhaTela.toCharArray();
						ks.load(null, senha);

						if (this.validaDriverPkcs11(nomeCertificado, ks)) {
							// The first PIN that opens the right token is cached under the
							// certificate name. On later calls the PIN must equal the cached one;
							// otherwise an attempt is spent even though load succeeded.
							if (aliasCertificado.containsKey(nomeCertificado)) {
								if (aliasCertificado.get(nomeCertificado).equals(senhaTela)) {
									senhaCorreta = true;
									// Breaking here skips removeProvider below, so the provider
									// behind the returned store stays registered.
									break;
								}

								if (contador > 1) {
									contador--;
									senhaCorreta = false;
								} else {
									this.numeroTentativasExcedido = true;
									ks = null;
									return null;
								}

							} else {
								aliasCertificado.put(nomeCertificado, senhaTela);
								senhaCorreta = true;
								break;
							}
						} else {
							senhaCorreta = false;
						}

					} catch (Exception ex) {
						// Any exception from load or from the CN check costs one attempt for each
						// driver tried. For example, one rejected PIN against three kept drivers
						// takes contador from 14 to 11.
						if (contador > 1) {
							contador--;
						} else {
							this.numeroTentativasExcedido = true;
							return null;
						}
					}

					Security.removeProvider(provider.getName());
				}

			}

			return ks;

		}

		return ks;
	}
	
	/**
	 * Handles one library at a time. It asks for the PIN on the first library that configures; if
	 * that token does not hold nomeCertificado, it sets tentarSenhaOutrosDrivers and tries the
	 * cached PIN on each following library without asking again. It returns the first store whose
	 * first key entry matches, null on cancel or exhaustion, and otherwise whatever ks holds when
	 * the keys run out.
	 */
	public KeyStore carregarDriversPkcs11Old(String sistemaOperacional,
			String nomeCertificado,
			HashMap<String, String> aliasCertificado) throws Exception {

		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		InputStream inputLib = null;

		Properties p = new Properties();

		boolean retorno = false;
		KeyStore ks = null;
		Provider provider = null;

		try {
			inputLib = classLoader.getResourceAsStream("driver.properties");

			if (inputLib == null) {
				inputLib = this.getClass().getResourceAsStream("driver.properties");
				if (inputLib == null) {
					inputLib = ConstantesPropriedades.class.getResourceAsStream("driver.properties");
				}

				if (inputLib == null) {
					inputLib = ConstantesPropriedades.class
							.getClassLoader()
							.getResourceAsStream("driver.properties");
				}

				if (inputLib == null) {
					throw new GenericAppletException("driver.properties");
				}
			}

			p.load(inputLib);

		} catch (Exception ex) {
			throw ex;
		}

		this.existePkcs11 = false;

		String lib = sistemaOperacional.toLowerCase().substring(0, 1);
		boolean tentarSenhaOutrosDrivers = false;

		for (int i = 1; i <= 99; i++) {
			String caminhoLib = null;
			try {
				caminhoLib = p.getProperty(lib + i);
				if (caminhoLib == null) {
					return ks;
				}

			} catch (Exception ex) {
				return ks;
			}

			StringBuilder conf = new StringBuilder();
			conf.append("name = ").append("teste").append("\n\r")
					.append("library = ").append(caminhoLib)
					.append("\n\r").append("showInfo = false");

			// Any exception or error in this block, including a failed load with the cached PIN,
			// moves on to the next library without a message.
			try {

				String provedorCertificado = conf.toString();
				
				provider = Security.getProvider("SunPKCS11").configure("--" + conf);

				Security.addProvider(provider);

				ks = KeyStore.getInstance("PKCS11");

				this.existePkcs11 = true;
				this.numeroTentativasExcedido = false;

				boolean senhaCorreta = false;
				// Reaproveita a senha ja informada nos drivers seguintes
				if (tentarSenhaOutrosDrivers) {
					// A cached PIN must exist here; the prompt loop stores it before it sets the
					// flag.
					char[] senha = aliasCertificado.get(nomeCertificado).toCharArray();

					ks.load(null, senha);

					if (this.validaDriverPkcs11(nomeCertificado, ks)) {
						this.existePkcs11 = true;
						this.numeroTentativasExcedido = false;
						return ks;
					}
					
					Security.removeProvider(provider.getName());
					continue;
				}

				// The library that reaches the prompt starts with a budget of 14, shown in the
				// dialog title.
				int contador = 14;

				while (!senhaCorreta) {
					try {
						String titulo = "Certificado Digital"
								+ " - Numero de tentativas restantes: " + contador;
						String[] confirmaSenha = new String[1];
						String senhaTela = JPasswordCertificate.getSenhaCertificado(
								titulo, nomeCertificado, confirmaSenha);
						if (confirmaSenha[0].equals("")) {
							this.existePkcs11 = true;
							this.numeroTentativasExcedido = false;
							ks = null;
							return ks;
						}

						char[] senha = senhaTela.toCharArray();
						ks.load(null, senha);

						// A name not yet cached accepts any PIN that opens the token and stores
						// it. A cached name needs the same PIN, and a different one costs an
						// attempt even when load succeeded.
						if (!aliasCertificado.containsKey(nomeCertificado)) {

							aliasCertificado.put(nomeCertificado, senhaTela);
							senhaCorreta = true;

							if (this.validaDriverPkcs11(nomeCertificado, ks)) {
								return ks;
							} else {
								tentarSenhaOutrosDrivers = true;
								break;
							}

						} else if (aliasCertificado.get(nomeCertificado).equals(
								senhaTela)) {
							senhaCorreta = true;
							if (this.validaDriverPkcs11(nomeCertificado, ks)) {
								return ks;
							} else {
								tentarSenhaOutrosDrivers = true;
								break;
							}

						} else if (contador > 1) {
							contador--;
							senhaCorreta = false;
						} else {
							// With no attempts left, ks is cleared and the loop exits;
							// tentarSenhaOutrosDrivers is still false, so the method returns null
							// below.
							this.numeroTentativasExcedido = true;
							ks = null;
							break;
						}
					} catch (Exception ex) {
						// Exceptions from the dialog, load or the CN check cost one attempt. The
						// last one sets numeroTentativasExcedido and leaves through the same null
						// return.
						if (contador > 1) {
							contador--;
							continue;

						}

						this.numeroTentativasExcedido = true;
						ks = null;
						break;
					}
				}

				// The scan moves to the next library only after a correct PIN on a token that
				// lacks the certificate; every other exit from the prompt loop returns here.
				if (tentarSenhaOutrosDrivers) {
					Security.removeProvider(provider.getName());
					continue;
				} else {
					return ks;
				}

			} catch (Exception ex) {
			} catch (Throwable ex) {}
		}

		return ks;
	}

	/**
	 * Opens the first library from driver.properties, keyed by the OS initial as in the overload
	 * above, that configures, and asks for the PIN up to three times under the generic label
	 * "Token - A3". The first successful load returns the store; a cancel or a third failure
	 * returns null. It does not check which certificate the token holds.
	 */
	public KeyStore carregarDriversPkcs11(String sistemaOperacional) throws Exception {

		ClassLoader classLoader = ClassLoader.getSystemClassLoader();
		InputStream inputLib = null;

		Properties p = new Properties();

		boolean retorno = false;
		KeyStore ks = null;
		Provider provider = null;

		try {
			inputLib = classLoader.getResourceAsStream("driver.properties");

			if (inputLib == null) {
				inputLib = this.getClass().getResourceAsStream("driver.properties");
				if (inputLib == null) {
					inputLib = ConstantesPropriedades.class.getResourceAsStream("driver.properties");
				}

				if (inputLib == null) {
					inputLib = ConstantesPropriedades.class
							.getClassLoader()
							.getResourceAsStream("driver.properties");
				}

				if (inputLib == null) {
					throw new GenericAppletException("driver.properties");
				}
			}

			p.load(inputLib);

		} catch (Exception ex) {
			throw ex;
		}

		this.existePkcs11 = false;

		String lib = sistemaOperacional.toLowerCase().substring(0, 1);

		for (int i = 1; i <= 99; i++) {
			String caminhoLib = null;
			try {
				caminhoLib = p.getProperty(lib + i);
				if (caminhoLib == null) {
					return ks;
				}

			} catch (Exception ex) {
				return ks;
			}

			StringBuilder conf = new StringBuilder();
			conf.append("name = ").append("teste").append("\n\r")
					.append("library = ").append(caminhoLib)
					.append("\n\r").append("showInfo = false");

			try {
				provider = Security.getProvider("SunPKCS11").configure("--" + conf);

				Security.addProvider(provider);

				ks = KeyStore.getInstance("PKCS11");

				this.existePkcs11 = true;
				int contador;

				boolean senhaCorreta = false;
				// Attempts count up from 1: failures on attempts 1 and 2 ask again, and a failure
				// on attempt 3 returns null.
				contador = 1;



				while (!senhaCorreta) {

					try {
						String[] confirmaSenha = new String[1];
						String titulo = "Certificado Digital "
								+ " - Tentativa de numero " + contador;
						String senhaTela = JPasswordCertificate.getSenhaCertificado(
								titulo, "Token - A3", confirmaSenha);
						// An empty confirmation value from the dialog returns null at once,
						// without using an attempt.
						if (confirmaSenha[0].equals("")) {
							return null;
						}

						char[] senha = senhaTela.toCharArray();

						ks.load(null, senha);


						senhaCorreta = true;
						return ks;
					} catch (Exception ex) {
						if (contador < 3) {
							contador++;
							continue;
						} else {
							return null;
						}
					}
				}

				return ks;

			} catch (Exception ex) {}	catch (Throwable ex) {}

		}

		return ks;
	}

	/**
	 * Same as the two-argument form with login false, so the alias must contain the user
	 * identifier.
	 */
	public void carregarDadosCertificado(ICertificado certificado) throws AppletException {
		carregarDadosCertificado(certificado, false);
	}

	/**
	 * X509Certificate.getExtensionValue returns the extension wrapped in a DER OCTET STRING, so
	 * the bytes are parsed twice: once to unwrap the octet string and again to read the extension
	 * value. An absent extension or an IOException while parsing gives null.
	 */
	public ASN1Primitive getExtensionValue(String oid,
			X509Certificate certificate) {
		byte[] extvalue = certificate.getExtensionValue(oid);
		if (extvalue == null) {
			return null;
		} else {
			try {
				DEROctetString oct = (DEROctetString) (new ASN1InputStream(
						extvalue)
						.readObject());
				return new ASN1InputStream(oct.getOctets()).readObject();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Reads the certificate policies extension and maps the first policy OID with a known prefix
	 * to a label; no extension or no match gives an empty string. The A1 test needs an exact match
	 * or a prefix ending in a dot, so 2.16.76.1.2.101 is not taken as A1 and falls through to S1.
	 * The other tests use bare prefixes.
	 */
	@SuppressWarnings("unchecked")
	public String getTipoCertificado(X509Certificate x509certificate) throws Exception {
		ASN1Sequence seq;

		String tipo = "";

		seq = (ASN1Sequence) this.getExtensionValue(
				Extension.certificatePolicies.getId(), x509certificate);

		if (seq != null) {
			for (Enumeration<?> e = seq.getObjects(); e.hasMoreElements();) {
				PolicyInformation pol;
				pol = PolicyInformation.getInstance(e.nextElement());
				String oid = pol.getPolicyIdentifier().getId();

				if (oid.equals("2.16.76.1.2.1") || oid.startsWith("2.16.76.1.2.1.")) {
					tipo = "A1";
					break;
				}

				if (oid.startsWith("2.16.76.1.2.2")) {
					tipo = "A2";
					break;
				}

				if (oid.startsWith("2.16.76.1.2.3")) {
					tipo = "A3";
					break;
				}

				if (oid.startsWith("2.16.76.1.2.4")) {
					tipo = "A4";
					break;
				}

				if (oid.startsWith("2.16.76.1.2.101")) {
					tipo = "S1";
					break;
				}

				if (oid.startsWith("2.16.76.1.2.102")) {
					tipo = "S2";
					break;
				}

				if (oid.startsWith("2.16.76.1.2.103")) {
					tipo = "S3";
					break;
				}

				if (oid.startsWith("2.16.76.1.2.104")) {
					tipo = "S4";
					break;
				}
			}
		}
		return tipo;
	}

	/**
	 * Lists every key entry of the platform store as an ICertificado. On Windows the SunMSCAPI
	 * Windows-MY store is loaded with no password; on other systems the single-argument
	 * carregarDriversPkcs11 asks for a token PIN. A null store from that call shows an error
	 * dialog and returns null instead of an empty list.
	 */
	@SuppressWarnings("resource")
	public List<ICertificado> listarCertificados() throws Exception {
		List<ICertificado> retorno = new ArrayList<ICertificado>();

		KeyStore ks = null;

		String nomeSO = System.getProperty("os.name");
		Provider provider = null;

		// String.contains accepts any CharSequence, so the StringBuffer is matched as plain text
		// against os.name.
		if (nomeSO.contains(new StringBuffer("Windows"))) {
			provider = (Provider) Class.forName("sun.security.mscapi.SunMSCAPI").newInstance();
			Security.addProvider(provider);
			ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			ks.load(null, null);
		} else {
			ks = carregarDriversPkcs11(nomeSO);

			if (ks == null) {
				JOptionPane.showMessageDialog(null, "Erro: Não foi encontrado nenhum certificado! Por favor insira seu certificado e tente novamente.");
				return null;
			}
		}

		String aliasKey;
		Enumeration<String> aliasEnum = ks.aliases();
		boolean encontrou = false;

		while (aliasEnum.hasMoreElements()) {
			aliasKey = aliasEnum.nextElement();
			if (ks.isKeyEntry(aliasKey)) {
				ICertificado certificado = new Certificado();
				// Keys are read without an entry password; the store-level login already happened
				// in load.
				PrivateKey chave = (PrivateKey) ks.getKey(aliasKey, null);
				X509Certificate certificate = (X509Certificate) ks.getCertificate(aliasKey);

				certificado.setAlias(aliasKey);
				certificado.setCertificado(certificate);
				certificado.setChavePrivada(chave);
				certificado.setTipoCertificado(getTipoCertificado(certificate));
				certificado.setKeyStore(ks);

				HashMap<String, String> dados = coletarInformacoesCertificado(certificate);

				if (dados.containsKey("nome")) {
					certificado.setNome(dados.get("nome"));
				}else{

					X500Name x500name = new X500Name(certificate.getSubjectX500Principal()
							.getName());
					RDN cn = x500name.getRDNs(BCStyle.CN)[0];
					certificado.setNome(IETFUtils.valueToString(cn.getFirst()
							.getValue()));
				}

				retorno.add(certificado);
			}
		}
		ks = null;
		return retorno;

	}

	/**
	 * Turns an eight-character ddmmaaaa string into dd/mm/aaaa, so "12345678" becomes
	 * "12/34/5678". Null, empty or shorter input is returned as it is, and characters after the
	 * eighth are dropped.
	 */
	private String dataBrasil(String dataDDMMAAAA) {
		if (dataDDMMAAAA == null || dataDDMMAAAA.equals("") || dataDDMMAAAA.length() < 8) {
			return dataDDMMAAAA;
		}
		String dia = dataDDMMAAAA.substring(0, 2);
		String mes = dataDDMMAAAA.substring(2, 4);
		String ano = dataDDMMAAAA.substring(4, 8);
		return dia + "/" + mes + "/" + ano;
	}

	/**
	 * Collects holder data into a map. "nome" always comes from the subject CN, "email" from an
	 * RFC 822 alternative name, and further fields from otherName entries, whose OID decides how
	 * the value text is cut. A later entry overwrites an earlier one under the same key, so an
	 * otherName name replaces the CN.
	 */
	public HashMap<String, String> coletarInformacoesCertificado
	(X509Certificate x509certificate) throws Exception {
		HashMap<String, String> h = new HashMap<String, String>();

		String subject = x509certificate.getSubjectDN().getName();
		// Uses the project's own X500Name helper on the subject text, not the Bouncy Castle class
		// of the same name imported above.
		String nome = new br.com.welravio.applet.util.X500Name(subject).getCN();
		h.put("nome", nome);
		if (x509certificate.getSubjectAlternativeNames() == null) {
			return h;
		}
		for (List<?> altName : x509certificate.getSubjectAlternativeNames()) {
			Integer type = (Integer) altName.get(0);
			Object content = altName.get(1);

			// Java reports each alternative name as a two-item list of tag and value. Tag 1 is an
			// RFC 822 name given as a String; tag 0 is an otherName given as its DER bytes.
			if (type.intValue() == 1) {
				h.put("email", (String) content);
			}

			if (type.intValue() == 0) {
				if (content instanceof byte[]) {

					InputStream derEncodedStream = new ByteArrayInputStream(
							(byte[]) content);

					ASN1InputStream in = new ASN1InputStream(derEncodedStream);

					// An otherName is a sequence of an OID and an explicit [0] value, the same
					// shape as ContentInfo. ContentInfo can therefore read it, with the content
					// type holding the otherName OID and the content holding the tagged value.
					ContentInfo contentInfo = ContentInfo.getInstance(in.readObject());

					String oid = contentInfo.getContentType().getId();
					DERTaggedObject der = (DERTaggedObject) contentInfo.getContent();

					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					DEROutputStream out = new DEROutputStream(bout);

					out.writeObject(der);

					// The tagged value is re-encoded and turned into text with the platform
					// charset. The text still starts with DER header bytes, and the branches below
					// drop its first four characters before reading fields.
					String encodedString = bout.toString();

					if (oid.equals("2.16.76.1.3.2")) {
						h.put("nome", encodedString.substring(4));
					}

					// Dados do titular: nascimento, CPF, PIS, RG e orgao expeditor
					if (oid.equals("2.16.76.1.3.1")) {
						// Fixed-width fields follow the four dropped characters: 8 for the date,
						// 11 for the CPF, 11 for the PIS, 15 for the RG and the rest for the
						// issuing body, that is indices 0–7, 8–18, 19–29, 30–44 and 45 onward. A
						// value shorter than 45 characters throws StringIndexOutOfBoundsException,
						// which leaves the method.
						String encoded = encodedString.substring(4);

						String data = encoded.substring(0, 8);
						String cpf = encoded.substring(8, 19);
						String pis = encoded.substring(19, 30);
						String rg = encoded.substring(30, 45);
						String orgaoExpeditor = encoded.substring(45);
						// No state field is cut from the value, so uf is stored empty.
						String uf = "";
						h.put("data", dataBrasil(data));
						h.put("cpf", cpf);
						h.put("pis", pis);
						h.put("rg", rg);
						h.put("orgaoExpeditor", orgaoExpeditor);
						h.put("uf", uf);
					}

					if (oid.equals("2.16.76.1.3.3")) {
						h.put("cnpj", encodedString);
					}

					if (oid.equals("2.16.76.1.4.2.1.1")) {
						h.put("oab", encodedString);
					}
				}
			}

		}

		return h;
	}

	/**
	 * Opens the platform store as listarCertificados does and copies a key entry into certificado.
	 * With login false, only aliases containing certificado.getUsuario() qualify, and the user
	 * value is also stored as the CPF. With login true, every key entry qualifies. Each qualifying
	 * entry is copied in turn, so the last one enumerated is kept. A missing entry and each
	 * checked exception type are turned into a user message.
	 */
	public void carregarDadosCertificado(ICertificado certificado,
			boolean login) throws AppletException {
		try {

			KeyStore ks = null;
			Provider provider = null;
			String nomeSO = System.getProperty("os.name");

			if (nomeSO.contains(new StringBuffer("Windows"))) {

				provider = (Provider) Class.forName
						("sun.security.mscapi.SunMSCAPI").newInstance();

				Security.addProvider(provider);
				ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
				ks.load(null, null);

			} else {
				// A null store from the prompt, whether from a cancel, from exhaustion or from
				// having no driver, is reported as a missing driver.
				ks = carregarDriversPkcs11(nomeSO);

				if (ks == null) {
					throw new DriverInexistenteException();
				}
			}

			String aliasKey;
			Enumeration<String> aliasEnum = ks.aliases();
			boolean encontrou = false;
			while (aliasEnum.hasMoreElements()) {
				aliasKey = aliasEnum.nextElement();
				if (ks.isKeyEntry(aliasKey)) {

					if (!login) {

						// A substring match: an alias that contains the user identifier anywhere
						// qualifies.
						if (aliasKey.indexOf(certificado.getUsuario()) >= 0) {

							encontrou = true;

							PrivateKey chave = (PrivateKey) ks.getKey(aliasKey, null);
							X509Certificate certificate = (X509Certificate) ks.getCertificate(aliasKey);

							certificado.setAlias(aliasKey);
							certificado.setCertificado(certificate);
							certificado.setChavePrivada(chave);
							certificado.setCpf(certificado.getUsuario());
							certificado.setKeyStore(ks);

							X500Name x500name = new X500Name(certificate.getSubjectX500Principal()
									.getName());
							RDN cn = x500name.getRDNs(BCStyle.CN)[0];
							certificado.setNome(IETFUtils.valueToString(cn.getFirst()
									.getValue()));
						}
					} else {
						encontrou = true;

						PrivateKey chave = (PrivateKey) ks.getKey(aliasKey, null);
						X509Certificate certificate = (X509Certificate) ks.getCertificate(aliasKey);

						certificado.setAlias(aliasKey);
						certificado.setCertificado(certificate);
						certificado.setChavePrivada(chave);
						certificado.setKeyStore(ks);

						X500Name x500name = new X500Name(certificate.getSubjectX500Principal()
								.getName());
						RDN cn = x500name.getRDNs(BCStyle.CN)[0];

						certificado.setNome(IETFUtils.valueToString(cn.getFirst()
								.getValue()));
					}

				}

			}
			// Without login, the message also tells the user that the certificate's CPF must match
			// the system user.
			if (!encontrou) {
				if (!login) {
					throw new GenericAppletException(
							"Nenhum certificado válido foi encontrado. Certifique-se "
									+ "que seu certificado está instalado corretamente e que o CPF do certificado é o mesmo do usuário do sistema");
				}
				throw new GenericAppletException("Nenhum certificado válido foi encontrado. Certifique-se "
						+ "que seu certificado está instalado corretamente.");
			}

		} catch (DriverInexistenteException e) {

			// A missing driver becomes the generic not-found message rather than a driver error.
			e.printStackTrace();
			throw new GenericAppletException(
					"Nenhum certificado válido foi encontrado. Certifique-se "
							+ "que seu certificado está instalado corretamente.");

		} catch (NoSuchProviderException e) {

			e.printStackTrace();
			throw new GenericAppletException(e,
					"Sistema operacional não suportado");

		} catch (IOException e) {

			e.printStackTrace();
			throw new GenericAppletException(e, "Erro ao carregar a KeySotre");

		} catch (CertificateException e) {

			e.printStackTrace();
			throw new GenericAppletException(e, "Erro ao carregar a KeySotre");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// NoSuchAlgorithmException gets an HTML message meant for a dialog, asking whether the
			// user wants to name the library by hand.
			throw new GenericAppletException(
					e,
					"<HTML><BODY><P style=\"text-align: center;\">"
							+ "<font style=\"text-align: center; COLOR: red; font-wheight: bold;\"> "
							+ "TOKEN/CARTÃO NÃO FOI ENCONTRADO.<br/></font></p><br/>"

							+ "<p><font style=\"font-wheight: bold;\">Deseja informar a biblioteca manualmente?"
							+ "</font></p><p>(certifique-se que seu token/smart card "
							+ "está instalado e plugado)</p></BODY></HTML>");

		} catch (KeyStoreException e) {

			e.printStackTrace();
			throw new GenericAppletException(e, "Erro ao carregar a KeySotre");

		} catch (UnrecoverableKeyException e) {

			e.printStackTrace();
			// An unrecoverable private key is reported as a wrong password through
			// SenhaInvalidaException.
			throw new SenhaInvalidaException(e, "Senha do certificado inválida. Por favor verifique sua senha");

		} catch (AppletException e) {
			// AppletException instances raised in the try, such as the not-found messages above,
			// pass through unchanged instead of being wrapped by the catch below.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GenericAppletException(e, "Erro ao carregar a KeySotre");
		}
	}

	/**
	 * Same as the two-argument form with login false.
	 */
	public void validarCertificado(ICertificado certificado) throws AppletException {
		validarCertificado(certificado, false);
	}

	/**
	 * Resolves trustStoreFile against the working directory, turning backslashes into slashes, and
	 * opens it. The caller owns the returned stream and closes it.
	 */
	private InputStream coletaTrustStore(String trustStoreFile) throws Exception {
		InputStream targetStream = null;

		String caminho = new File("").getAbsolutePath();
		caminho = caminho.replace("\\", "/") + "/" + trustStoreFile;

		File initialFile = new File(caminho);
		// Sem arquivo no diretorio atual, o chamador busca no classpath
		if (!initialFile.exists()) {
			return null;
		}
		targetStream = new FileInputStream(initialFile);

		return targetStream;

	}

	/**
	 * Runs three checks in order, each with its own exception type: PKIX path validation against
	 * truststore.jks (skipped when semFim is set), revocation through validarCRL, and then the
	 * CPF/CNPJ match. certificado needs its key store and certificate set, as
	 * carregarDadosCertificado and listarCertificados leave them.
	 */
	public void validarCertificado(ICertificado certificado,
			boolean login) throws AppletException {
		Set<TrustAnchor> trustAnchor;
		List<X509Certificate> certList;

		try {

			// Looks for the truststore in the working directory first, then as a resource next to
			// ConstantesPropriedades, then through that class's loader.
			InputStream trustStore = coletaTrustStore("truststore.jks");

			if (trustStore == null) {
				trustStore = ConstantesPropriedades.class
						.getResourceAsStream("truststore.jks");
			}

			if (trustStore == null) {
				trustStore = ConstantesPropriedades.class
						.getClassLoader()
						.getResourceAsStream("truststore.jks");
			}

			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(trustStore, "TRUSTSTORE_PASSWORD".toCharArray());

			trustStore.close();

			trustAnchor = loadTrustAnchors(ks);
			certList = loadCertPath(certificado.getKeyStore(),
					certificado.getCertificado());

		} catch (Exception ex) {
			// Loading the truststore, collecting anchors and building the path share this one
			// handler, so each of their failures is reported as a truststore read error.
			ex.printStackTrace();
			throw new GenericAppletException(ex,
					"Erro ao ler arquivo de cadeia de certificados confiáveis");

		}

		if (!this.semFim) {
			try {
				// A false result means the path failed validation; this.cause, set by
				// validarCadeia, supplies the detail for the message.
				if (!validarCadeia(certList, trustAnchor)) {
					throw new ValidacaoCadeiaException(null,
							"Autoridade Certificadora não está na lista de certificados confiáveis da ICP-Brasil   " + this.cause.getMessage());
				}

			} catch (CertificateExpiredException ex) {
				// validarCadeia rethrows an expired-certificate cause as
				// CertificateExpiredException, so expiry gets its own message.
				ex.printStackTrace();
				throw new ValidacaoCadeiaException(
						ex,
						"O seu certificado digital esta expirado. Por favor procure uma autoridade Certificadora e renove seu certificado digital.");
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new ValidacaoCadeiaException(
						ex,
						"Autoridade Certificadora não está na lista de certificados confiáveis da ICP-Brasil   " + this.cause.getMessage());
			}
		}

		try {
			if (!validarCRL()) {
				throw new ValidacaoCRLException(null,
						"Certificado utilizado encontra-se revogado");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ValidacaoCadeiaException(ex,
					"Certificado utilizado encontra-se revogado");
		}

		// validarCPFUsuario returns its reason through this one-element array.
		String[] mensagem = new String[1];


		if (!validarCPFUsuario(certificado, login, mensagem)) {
			throw new ValidacaoUsuarioException(null, mensagem[0]);
		}
	}

	/**
	 * Builds one anchor from each alias: the last certificate of its chain when the alias has a
	 * chain, otherwise its single certificate. No name constraints are set on the anchors.
	 */
	private Set<TrustAnchor> loadTrustAnchors(KeyStore trustStore) throws
			GeneralSecurityException {
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

		for (Enumeration<String> aliases = trustStore.aliases(); aliases
				.hasMoreElements();) {
			String alias = aliases.nextElement();

			Certificate[] chain = trustStore.getCertificateChain(alias);
			X509Certificate cert;
			if (chain != null) {
				cert = (X509Certificate) chain[chain.length - 1];

			} else {
				cert = (X509Certificate) trustStore.getCertificate(alias);
			}
			if (cert != null) {
				trustAnchors.add(new TrustAnchor(cert, null));
			}
		}

		return trustAnchors;
	}

	private List<X509Certificate> loadCertPath(KeyStore trustStore,
			X509Certificate cert) throws GeneralSecurityException {
		Map<Principal, X509Certificate> subjectCertMap = new HashMap<Principal, X509Certificate>();

		for (Enumeration<String> aliases = trustStore.aliases(); aliases
				.hasMoreElements();) {
			String alias = aliases.nextElement();
			Certificate[] chain = trustStore.getCertificateChain(alias);

			if (chain != null) {
				for (int i = 0; i < chain.length; i++) {
					X509Certificate ksCert = (X509Certificate) chain[i];
					// Skipping self-signed certificates also keeps the walk from looping on a
					// root.
					if (!ksCert.getSubjectDN().equals(ksCert.getIssuerDN())) {
						subjectCertMap.put(ksCert.getSubjectDN(), ksCert);
					}
				}
			} else {
				X509Certificate ksCert = (X509Certificate) trustStore.getCertificate(alias);
				if (!ksCert.getSubjectDN().equals(ksCert.getIssuerDN())) {
					subjectCertMap.put(ksCert.getSubjectDN(), ksCert);
				}
			}
		}

		List<X509Certificate> certList = new ArrayList<X509Certificate>();

		// Monta a cadeia seguindo os emissores ate a raiz autoassinada
		do {
			// cert is added before the lookup, so the list always starts with the user's
			// certificate even when no issuer is found.
			certList.add(cert);
			cert = subjectCertMap.get(cert.getIssuerDN());
		} while (cert != null && !cert.getSubjectDN().equals(cert.getIssuerDN()));

		return certList;
	}

	/**
	 * Validates the path with PKIX against the anchors, with revocation checking turned off. It
	 * returns true on success. On failure it stores the cause in this.cause and returns false,
	 * except that an expired-certificate cause is rethrown as a new CertificateExpiredException
	 * for the caller to report separately.
	 */
	@SuppressWarnings("resource")
	private boolean validarCadeia(List<X509Certificate> certChain,
			Set<TrustAnchor> trustedAnchors) throws Exception {
		try {
			PKIXParameters params = new PKIXParameters(trustedAnchors);
			params.setRevocationEnabled(false);

			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			CertPath certPath = cf.generateCertPath(certChain);

			// Keeps the path's text in token.
			this.token = certPath.toString() + "";

			CertPathValidator cpv = CertPathValidator.getInstance("PKIX");

			cpv.validate(certPath, params);

			return true;
		} catch (CertPathValidatorException e) {

			e.printStackTrace();

			if (e.getCause() instanceof CertificateExpiredException) {
				throw new CertificateExpiredException();
			}
			this.cause = e.getCause() != null ? e.getCause() : e;
			return false;
		} catch (GeneralSecurityException e) {

			e.printStackTrace();

			this.cause = e.getCause() != null ? e.getCause() : e;
			return false;
		}
	}

	private boolean validarCRL() {
		return true;
	}

	/**
	 * Extracts the CPF or CNPJ from the certificate's otherName entries and compares it with
	 * certificado.getUsuario(), writing the reason for a mismatch into mensagem[0].
	 */
	private boolean validarCPFUsuario(ICertificado certificado, boolean login, 
			String[] mensagem) {

			String cpfCnpj = null;
			mensagem[0] = "";

			try { 
				// Any parsing failure, including a certificate without alternative names, is
				// swallowed, and cpfCnpj keeps whatever was found before it.
				for (List<?> altName : certificado.getCertificado().getSubjectAlternativeNames()) {
					Integer type = (Integer) altName.get(0);
					Object content = altName.get(1);

					if (type.intValue() == 0) {
						if (content instanceof byte[]) {

							InputStream derEncodedStream = new ByteArrayInputStream((byte[]) content);
							ASN1InputStream in = new ASN1InputStream(derEncodedStream);

							ContentInfo contentInfo = ContentInfo.getInstance(in.readObject());

							String oid = contentInfo.getContentType().getId();
							DERTaggedObject der = (DERTaggedObject) contentInfo.getContent();

							ByteArrayOutputStream bout = new ByteArrayOutputStream();
							DEROutputStream out = new DEROutputStream(bout);

							out.writeObject(der);

							String encodedString = bout.toString();

							if (oid.equals("2.16.76.1.3.1")) {
								// Same layout as in coletarInformacoesCertificado: after the four
								// dropped characters, the CPF occupies characters 8 to 18.
								String encoded = encodedString.substring(4);
								cpfCnpj = encoded.substring(8, 19);
							}
							if (oid.equals("2.16.76.1.3.3")) {
								// The CNPJ branch keeps the text whole; the digit filter below
								// removes everything except 0 to 9.
								cpfCnpj = encodedString;
							}
						}
					}
				}

			} catch (Exception e) {}

			// These exemptions come after extraction, so an empty user or the user SISTEMA passes
			// even when the certificate has no CPF/CNPJ.
			if (StringUtils.isEmpty(certificado.getUsuario())) {
				return true;
			}
			if (certificado.getUsuario().equals("SISTEMA")) {
				return true;
			}
			if (StringUtils.isEmpty(cpfCnpj)) {
				mensagem[0] = "Não foi encontrado CPF/CNPJ no certificado.";
				return false;
			}
			cpfCnpj = cpfCnpj.replaceAll("[^0123456789]", "");
			String raizCpfCnpj = cpfCnpj;
			String raizUsuario = certificado.getUsuario();
			// Para CNPJ compara apenas a raiz (8 primeiros digitos)
			if (raizUsuario.length() == 14) {
				raizCpfCnpj = cpfCnpj.substring(0, 8);
				raizUsuario = certificado.getUsuario().substring(0, 8);
			}

			if (!raizCpfCnpj.equals(raizUsuario)) {
				mensagem[0] = "O CPF/CNPJ do usuario logado (\"" + certificado.getUsuario() 
						+ "\")" + "\n não é o mesmo do Certificado selecionado (\"" + cpfCnpj + "\").";

				return false;
			}

		return true;
	}
}
