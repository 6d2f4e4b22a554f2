/*
 * Tests CertificateCreator against real output read back through the JDK. One test writes a
 * PKCS#12 file and checks that its handle is closed, its single key entry, the name, the
 * self-signature, the validity and the key size. The other checks that create refuses a missing
 * name or key type and that setKeyType refuses an unknown value.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.security.auth.x500.X500Principal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateCreatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesSelfSignedCertificateAndKeyToPkcs12File() throws Exception
    {
	File output = new File(folder.getRoot(), "certificate.p12");
	CertificateCreator creator = new CertificateCreator();
	creator.setName("Doe, Jane");
	creator.setOrganizationalUnit("Tools");
	creator.setOrganizationName("Example");
	creator.setCountry("US");
	creator.setKeyType(CertificateCreator.RSA_1024);
	creator.setPassword("secret");
	creator.setOutput(output);
	creator.create();

	// No descriptor of this process may still be open on the written file.
	for (File descriptor : new File("/proc/self/fd").listFiles()) {
	    // Each /proc/self/fd entry on Linux is a link to a file this process has open, so its
	    // canonical path names that file.
	    assertNotEquals(output.getCanonicalPath(), descriptor.getCanonicalPath());
	}

	KeyStore store = KeyStore.getInstance("PKCS12");
	FileInputStream in = new FileInputStream(output);
	store.load(in, "secret".toCharArray());
	in.close();

	// The creator stores its key and certificate under the alias "1".
	assertTrue(store.isKeyEntry("1"));
	X509Certificate certificate = (X509Certificate) store.getCertificate("1");
	// The comma inside the common name is escaped with a backslash, so "Doe, Jane" stays one CN
	// value instead of splitting.
	X500Principal name = new X500Principal("CN=Doe\\, Jane,OU=Tools,O=Example,C=US");
	assertEquals(name, certificate.getSubjectX500Principal());
	assertEquals(name, certificate.getIssuerX500Principal());
	// verify throws unless the certificate's own public key checks its signature, which shows it
	// is self-signed; checkValidity throws unless the current time lies inside its validity
	// period.
	certificate.verify(certificate.getPublicKey());
	certificate.checkValidity();
	RSAPrivateKey key = (RSAPrivateKey) store.getKey("1", "secret".toCharArray());
	// RSA_1024 must give a key whose modulus is exactly 1024 bits long.
	assertEquals(1024, key.getModulus().bitLength());
    }

    @Test
    public void refusesMissingNameOrKeyTypeAndUnknownKeyType()
    {
	final CertificateCreator creator = new CertificateCreator();
	creator.setPassword("secret");
	creator.setOutput(new File(folder.getRoot(), "certificate.p12"));
	creator.setKeyType(CertificateCreator.RSA_2048);
	// This creator has a password, an output and a key type but no name, so create must throw.
	assertThrows(IllegalStateException.class, () -> creator.create());

	final CertificateCreator noKeyType = new CertificateCreator();
	noKeyType.setName("Jane");
	noKeyType.setPassword("secret");
	noKeyType.setOutput(new File(folder.getRoot(), "certificate.p12"));
	assertThrows(IllegalStateException.class, () -> noKeyType.create());

	// An unknown key type string is refused as soon as it is set, not later in create.
	assertThrows(IllegalArgumentException.class, () -> creator.setKeyType("4096-RSA"));
    }
}
