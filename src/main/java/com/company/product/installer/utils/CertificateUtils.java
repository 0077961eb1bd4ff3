/*
 * Checks that a file holds a readable certificate, and runs an external tool against a
 * certificate. assertCertificateValid sends the file through a PEM reader first and then through a
 * line scan that base64-decodes the first certificate block and parses it as X.509. Either check
 * signals failure by throwing. checkWithBhsvc starts the given executable with "-c" and the
 * certificate path and returns its exit code for the caller to interpret.
 */
package com.company.product.installer.utils;

import com.company.product.utils.Base64Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.io.pem.PemReader;

public class CertificateUtils {

    /**
     * The begin and end markers are split so that any label in between matches, e.g. "-----BEGIN
     * TRUSTED CERTIFICATE-----" as well as "-----BEGIN CERTIFICATE-----".
     */
    private static final String CERTIFICATE_BEGIN_TOKEN = "-----BEGIN ";
    private static final String CERTIFICATE_TOKEN = " CERTIFICATE-----";
    private static final String CERTIFICATE_END_TOKEN = "-----END ";

    /**
     * The PEM check runs first, so a file that the PEM reader rejects never reaches the X.509
     * parse.
     */
    public static void assertCertificateValid(File file) throws IOException, CertificateException {
        checkWithBouncyCastle(file);
        checkWithJavaSecurity(file);
    }


    private static void checkWithJavaSecurity(File file) throws CertificateException, IOException {

        try (InputStream is = new FileInputStream(file)) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder builder = new StringBuilder();
                String line = br.readLine();
                boolean isCertificate = false;
                while (line != null) {
                    // Lines before the BEGIN line are skipped, and the END line stops the loop, so
                    // only the first certificate block in the file is collected.
                    if (isCertificate) {
                        if (line.startsWith(CERTIFICATE_END_TOKEN) && line.endsWith(CERTIFICATE_TOKEN)) {
                            break;
                        }
                        builder.append(line);
                    } else if (line.startsWith(CERTIFICATE_BEGIN_TOKEN) && line.endsWith(CERTIFICATE_TOKEN)) {
                        isCertificate = true;
                    }
                    line = br.readLine();
                }
                // This also covers a BEGIN line directly followed by its END line.
                if (StringUtils.isEmpty(builder.toString())) {
                    throw new IOException("cannot detect certificate in the file");
                }
                byte[] encoded = Base64Utils.decodeFromMimeSafeString(builder.toString());

                final CertificateFactory fact = CertificateFactory.getInstance("X509");
                final X509Certificate result = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(encoded));
                if (result == null) {
                    throw new IOException("cannot parse certificate from the file");
                }
            }
        }

    }

    private static void checkWithBouncyCastle(File file) throws IOException {
        try (FileReader fileReader = new FileReader(file)) {
            try (PemReader reader = new PemReader(fileReader)) {
                // The parsed object is not inspected; the check passes as long as reading the
                // first PEM object does not throw.
                reader.readPemObject();
            }
        }
    }

    public static int checkWithBhsvc(String certificatePath, String bhsvcPath) throws IOException {
        try {
            // "C:\certs\a.pem" is passed on as "C:/certs/a.pem".
            bhsvcPath = bhsvcPath.replace("\\", "/");
            certificatePath = certificatePath.replace("\\", "/");

            return executeCmd(bhsvcPath, "-c", certificatePath);
        } catch (Exception e) {
            throw new IOException("cannot parse certificate from the file");
        }
    }

    private static int executeCmd(String... command) throws Exception {

        // Merged output is discarded, so a child that writes much never blocks on a full pipe.
        ProcessBuilder builder = new ProcessBuilder().command(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        // Blocks until the child exits and returns its exit code unchanged.
        return process.waitFor();
    }
}
