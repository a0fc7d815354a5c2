/*
 * STAND-IN for the Windows certificate store provider (sun.security.mscapi.SunMSCAPI), which exists
 * only in Windows JDKs. Its "Windows-MY" key store is a PKCS#12 file named by the system property
 * "sunmscapi.arquivo" (password in "sunmscapi.senha"); its SHA256withRSA signature hands the work to
 * the JDK's own implementation. Made for runs of the Windows-store path on other systems.
 */
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class SunMSCAPI extends Provider {

	public SunMSCAPI() {
		super("SunMSCAPI", "1.0", "SunMSCAPI stand-in: Windows-MY from a PKCS#12 file");
		// Only these two services are registered, unlike the Windows JDK's SunMSCAPI, which also
		// offers Windows-ROOT and more signature algorithms.
		put("KeyStore.Windows-MY", KeyStoreMy.class.getName());
		put("Signature.SHA256withRSA", SHA256withRSA.class.getName());
	}

	/** O repositorio "Windows-MY": as entradas do arquivo PKCS#12, lidas sem pedir senha. */
	public static final class KeyStoreMy extends KeyStoreSpi {

		private KeyStore ks;
		private char[] senha;

		@Override
		public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
			senha = System.getProperty("sunmscapi.senha", "").toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("sunmscapi.arquivo"))) {
				ks = KeyStore.getInstance("PKCS12");
				ks.load(in, senha);
			} catch (java.io.IOException e) {
				throw e;
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			try {
				return ks.getKey(alias, senha);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return ks.getCertificateChain(alias);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			try {
				return ks.getCertificate(alias);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			try {
				return ks.aliases();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			try {
				return ks.isKeyEntry(alias);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return engineGetCertificate(alias) != null;
		}

		@Override
		public int engineSize() {
			try {
				return ks.size();
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}

	/** Assinatura SHA256withRSA feita pela implementacao do proprio JDK. */
	public static final class SHA256withRSA extends SignatureSpi {

		private Signature assinatura;

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			try {
				assinatura = Signature.getInstance("SHA256withRSA", "SunRsaSign");
			} catch (Exception e) {
				throw new InvalidKeyException(e);
			}
			assinatura.initSign(privateKey);
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			// Verification is refused here, and engineVerify below always gives false, unlike the
			// Windows JDK's SunMSCAPI, whose SHA256withRSA also verifies with a public key.
			throw new InvalidKeyException("somente assinatura");
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			assinatura.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			assinatura.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			return assinatura.sign();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) {
			return false;
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException();
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			return null;
		}
	}
}
