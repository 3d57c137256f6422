/*
 * Map that keeps an X.509 certificate and starts with one entry: the certificate's issuer
 * distinguished name, stored under a fixed key. Other entries can be added as with any HashMap.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class CertificateIssuerMap extends HashMap<String, Object> {
    final X509Certificate certificate;

    CertificateIssuerMap(X509Certificate certificate) {
        this.certificate = certificate;
        // The issuer name is read once here, so the entry does not track later changes; a null
        // certificate throws.
        this.put(issuerKey, certificate.getIssuerX500Principal().getName());
    }

    // Reverses the XOR obfuscation applied to string constants
    private static String decode(String value) {
        // Same per-index XOR scheme as the other classes with its own five keys; it runs once at
        // class load to build issuerKey.
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final String issuerKey = decode("");
}
