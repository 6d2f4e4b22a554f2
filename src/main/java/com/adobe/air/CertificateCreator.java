/*
 * Builds a self-signed RSA certificate and writes it, with its private key, into a
 * password-protected PKCS12 keystore file. Callers set the subject name parts, key type, password
 * and output file through the setters, then call create. create checks the required settings and
 * builds an escaped X.500 name. It then generates the key pair, has X509Certificate sign the
 * certificate, re-reads its encoding through the platform's X.509 CertificateFactory, and stores
 * the key and certificate. Checked security exceptions are rethrown as RuntimeException; only
 * IOException escapes as checked.
 */
package com.adobe.air;

import com.adobe.air.certificate.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.security.auth.x500.X500Principal;

public class CertificateCreator {
    /**
     * Only these two strings are accepted by setKeyType; the number before the dash becomes the
     * key length in bits.
     */
    public static final String RSA_1024 = "1024-RSA";
    public static final String RSA_2048 = "2048-RSA";

    /**
     * Puts a backslash before each character listed in ESCAPABLE_CHARS so the value can sit inside
     * a DN string; for example "Acme, Inc" becomes "Acme\, Inc". All other characters pass through
     * unchanged.
     */
    private static String escapeAttributeValue(String s)
    {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (ESCAPABLE_CHARS.indexOf(c) != -1) {
		sb.append('\\');
	    }
	    sb.append(c);
	}
	return sb.toString();
    }
    
    public void setName(String s)
    {
	name = s;
    }

    public void setOrganizationalUnit(String s)
    {
	organizationalUnit = s;
    }

    public void setOrganizationName(String s)
    {
	organizationName = s;
    }

    public void setCountry(String s)
    {
	country = s;
    }

    /**
     * "2048-RSA" splits into "2048" and "RSA", so keyLength becomes 2048. Any other string,
     * including a different letter case, throws and leaves keyLength as it was; a null s throws
     * NullPointerException from equals.
     */
    public void setKeyType(String s)
    {
	if (s.equals(RSA_1024) || s.equals(RSA_2048)) {
	    String[] tokens = s.split("-");
	    keyLength = Integer.parseInt(tokens[0]);
	} else {
	    throw new IllegalArgumentException("Unsupported key type");
  	}
    }

    public void setPassword(String s)
    {
	password = s;
    }

    public void setOutput(File file)
    {
	output = file;
    }

    /**
     * name, key type, password and output must all be set, or IllegalStateException is thrown
     * before any key work; unit, organization and country are optional.
     */
    public void create() throws IOException
    {
	if (name == null) {
	    throw new IllegalStateException("No name is set");
	}

	// keyLength stays 0 until setKeyType succeeds, so zero means no key type was chosen.
	if (keyLength == 0) {
	    throw new IllegalStateException("No key type is set");
	}

	if (password == null) {
	    throw new IllegalStateException("No password is set");
	}

	if (output == null) {
	    throw new IllegalStateException("No output file is set");
	}
	
	try {
	    // The DN is always built in the order CN, OU, O, C, skipping unset parts; name "Jo" with
	    // only country "US" gives "CN=Jo,C=US".
	    StringBuffer buffer = new StringBuffer("CN=" + escapeAttributeValue(name));
	    
	    if (organizationalUnit != null) {
		buffer.append(",OU=" + escapeAttributeValue(organizationalUnit));
	    }
	    
	    if (organizationName != null) {
		buffer.append(",O=" + escapeAttributeValue(organizationName));
	    }
	    
	    if (country != null) {
		buffer.append(",C=" + escapeAttributeValue(country));
	    }
	    
	    // X500Principal parses the string here and throws IllegalArgumentException if it is not a
	    // valid distinguished name.
	    X500Principal principal = new X500Principal(buffer.toString());
	    
	    // Generate the private/public keys
	    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
	    kpg.initialize(keyLength);
	    KeyPair keyPair = kpg.generateKeyPair();
	    RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
	    RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
	    
	    // Now create a self-signed X.509 certificate	
	    X509Certificate x509Certificate = new X509Certificate(principal, privateKey, publicKey);
	    
	    CertificateFactory certificateFactory = null;
	    Certificate certificate = null;
	    
	    try {
		// The locally built certificate's encoding is parsed by the platform provider, so the
		// keystore entry holds a certificate object made by that provider.
		certificateFactory = CertificateFactory.getInstance("X.509");
	    } catch (CertificateException ce) {
		throw new RuntimeException("no X.509 certificate provider available");
	    }
	    
	    try {
		certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(x509Certificate.getEncoded()));
	    } catch (CertificateException ce) {
		throw new RuntimeException("certificate decoding error", ce);
	    }
	    
	    KeyStore store = KeyStore.getInstance("PKCS12");
	    
	    try {
		// A KeyStore must be loaded before entries can be set; loading from null creates an empty
		// store.
		store.load(null, null);
	    } catch (CertificateException ce) {
		throw new RuntimeException("KeyStore load error", ce);
	    }
		
	    // The key goes under alias "1", protected by the same password as the file, with a
	    // one-element chain holding the self-signed certificate.
	    store.setKeyEntry("1", privateKey, password.toCharArray(), new Certificate[] { certificate });
	    
	    try {
		// Creates or overwrites the output file; the finally block closes it even when store
		// throws.
		FileOutputStream out = new FileOutputStream(output);
		try {
		    store.store(out, password.toCharArray());
		} finally {
		    out.close();
		}
	    } catch (CertificateException ce) {
		throw new RuntimeException("certificate encoding error", ce);
	    }
	} catch (NoSuchAlgorithmException nsae) {
	    throw new RuntimeException("rsa algorithm unavailable");
	} catch (KeyStoreException kse) {
	    throw new RuntimeException("key store error");	    
   	}
    }

    // Characters escaped in distinguished name attribute values:
    // commas, plus signs, double quotes, backslashes, angle brackets,
    // and semicolons.
    private static String ESCAPABLE_CHARS = ",+\"\\<>;";

    /**
     * Set by the setters and read only by create; null means not set.
     */
    private String name;
    private String organizationalUnit;
    private String organizationName;
    private String country;
    private int keyLength;
    private String password;
    private File output;
}
