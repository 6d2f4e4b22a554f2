package com.adobe.air.certificate;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

/**
 * A self-signed X.509 certificate in DER form. Issuer and subject are both the given name, and the
 * certificate is signed with SHA256withRSA by the private key of the given public key.
 */
public class X509Certificate {
    private static final int VALIDITY_YEARS = 5;

    private static final int INTEGER = 0x02;
    private static final int BIT_STRING = 0x03;
    private static final int UTC_TIME = 0x17;
    private static final int SEQUENCE = 0x30;

    // The OBJECT IDENTIFIER 1.2.840.113549.1.1.11 (sha256WithRSAEncryption), then a NULL parameter
    private static final byte[] SHA256_WITH_RSA = {
	0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00
    };

    public X509Certificate(X500Principal principal, RSAPrivateKey privateKey, RSAPublicKey publicKey)
	throws NoSuchAlgorithmException
    {
	Calendar validity = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	Date notBefore = validity.getTime();
	validity.add(Calendar.YEAR, VALIDITY_YEARS);

	byte[] algorithm = encode(SEQUENCE, SHA256_WITH_RSA);
	// The same name is both issuer and subject.
	byte[] name = principal.getEncoded();
	byte[] tbsCertificate = encode(SEQUENCE,
				       encode(INTEGER, BigInteger.valueOf(notBefore.getTime()).toByteArray()),
				       algorithm,
				       name,
				       encode(SEQUENCE, utcTime(notBefore), utcTime(validity.getTime())),
				       name,
				       publicKey.getEncoded());

	Signature signature = Signature.getInstance("SHA256withRSA");
	byte[] signatureValue = null;

	try {
	    signature.initSign(privateKey);
	    signature.update(tbsCertificate);
	    signatureValue = signature.sign();
	} catch (GeneralSecurityException gse) {
	    throw new RuntimeException("certificate signing error", gse);
	}

	// The leading zero byte of the BIT STRING counts its unused bits.
	encoded = encode(SEQUENCE, tbsCertificate, algorithm, encode(BIT_STRING, new byte[] { 0 }, signatureValue));
    }

    public byte[] getEncoded()
    {
	return encoded;
    }

    private static byte[] utcTime(Date date)
    {
	SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
	format.setTimeZone(TimeZone.getTimeZone("UTC"));
	return encode(UTC_TIME, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes tag, DER length and the parts one after another. Lengths of 128 and more take the long
     * form: 0x80 plus the count of length bytes, then the length big-endian.
     */
    private static byte[] encode(int tag, byte[]... parts)
    {
	ByteArrayOutputStream content = new ByteArrayOutputStream();
	for (int i = 0; i < parts.length; i++) {
	    content.write(parts[i], 0, parts[i].length);
	}

	int length = content.size();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	out.write(tag);
	if (length < 0x80) {
	    out.write(length);
	} else {
	    int lengthBytes = 1;
	    while ((length >> (8 * lengthBytes)) != 0) {
		lengthBytes++;
	    }
	    out.write(0x80 | lengthBytes);
	    for (int i = lengthBytes - 1; i >= 0; i--) {
		out.write(length >> (8 * i));
	    }
	}
	out.write(content.toByteArray(), 0, length);
	return out.toByteArray();
    }

    private byte[] encoded;
}
