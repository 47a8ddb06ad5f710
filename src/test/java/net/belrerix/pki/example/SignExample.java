package net.belrerix.pki.example;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.Device;
import net.belrerix.pki.SignedData;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The README example: signs a message (the first argument) with SignedData, using a certificate and
 * key from a PFX loaded onto the software device, verifies it, and prints the signer's subject and
 * the verified content.
 */
public class SignExample {
	public static void main(String[] args) throws Exception {
		// With no argument the fixed message is signed, so the example runs as is.
		String message = args.length > 0 ? args[0] : "Hello, Belrerix";
		File pfx = new File("target/example.pfx");
		// Rewrites the PFX on every run; its password must match the one given to loadPfx below.
		makePfx(pfx, "CN=Example Signer,O=Belrerix", "pfx-password");

		// the software device, opened with its user password
		Device device = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, "", 0);
		device.verifyPwd(Device.USER_PWD, "123456");

		// the PFX's certificate and key pair
		CertStore store = CertStore.loadPfx(Files.readAllBytes(pfx.toPath()), "pfx-password");
		// The PFX made above holds a single certificate, so index 0 is the signer's.
		Certificate cert = store.getCertificate(0);

		SignedData signer = new SignedData(true);
		signer.setSignCertificate(cert);
		byte[] signed = signer.sign(message.getBytes("UTF-8"));

		SignedData verifier = new SignedData(false);
		byte[] content = verifier.verify(signed);
		System.out.println("signer:  " + verifier.getSignCertificate(0).getSubject());
		System.out.println("content: " + new String(content, "UTF-8"));
	}

	/** Makes the PFX with java.security and BouncyCastle: an RSA key and a self-signed certificate. */
	static void makePfx(File file, String subject, String password) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		java.security.KeyPair keys = g.generateKeyPair();
		X500Name name = new X500Name(subject);
		long now = System.currentTimeMillis();
		// Self-signed: the same name as subject and issuer, signed with its own key. Validity
		// starts a minute back, so the certificate is already valid at once. The L keeps 365 *
		// 86400000 = 31,536,000,000 ms from overflowing int.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 365 * 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null makes an empty keystore; setKeyEntry throws without it.
		ks.load(null, null);
		ks.setKeyEntry("signer", keys.getPrivate(), password.toCharArray(), new X509Certificate[] { cert });
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, password.toCharArray());
		out.close();
	}
}
