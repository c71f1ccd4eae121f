/*
 * Extracts display fields from an X.509 certificate: the subject and issuer distinguished names
 * are each split into comma-separated parts, and the common name, organization and organizational
 * unit values are picked out by prefix. Validity dates are formatted as "yyyy-MM-dd HH:mm" through
 * one shared formatter. A null certificate gives null, and missing parts give empty text.
 */
package com.pelbefen.parser;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.CertificateInfo;

public class X509CertificateParser {

    private static final String sPREFIX_COMMON_NAME = "CN=";
    private static final String sPREFIX_ORGANIZATIONAL_UNIT = "OU=";
    private static final String sPREFIX_ORGANIZATION = "O=";
    private static final String sWASTE_CHARACTERS = "\\,";
    private static final String sSTRING_SEPARATOR = ",";
    private static final String sEMPTY_STRING = "";

    /**
     * SimpleDateFormat is not thread-safe, so every use of this single shared instance is
     * synchronized in getDateFormatted.
     */
    private static final SimpleDateFormat sDATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static CertificateInfo parseX509Certificate(X509Certificate certificate) {
        if (certificate == null) {
            return null;
        } else {
            StringBuilder subjectCN = new StringBuilder();
            StringBuilder subjectO = new StringBuilder();
            String subjectOU = sEMPTY_STRING;

            // All CN= and O= values in the name are concatenated in order, while for OU= only the
            // last non-empty value is kept; for example the parts "CN=a" and "CN=b" give "ab".
            for (String element : getSplittedElements(certificate.getSubjectDN())) {
                subjectCN.append(getValueDataByPrefix(element, sPREFIX_COMMON_NAME));
                subjectO.append(getValueDataByPrefix(element, sPREFIX_ORGANIZATION));

                String value = getValueDataByPrefix(element, sPREFIX_ORGANIZATIONAL_UNIT);
                if (!value.isEmpty()) {
                    subjectOU = value;
                }
            }

            StringBuilder issuerCN = new StringBuilder();
            StringBuilder issuerO = new StringBuilder();
            String issuerOU = sEMPTY_STRING;

            for (String element : getSplittedElements(certificate.getIssuerDN())) {
                issuerCN.append(getValueDataByPrefix(element, sPREFIX_COMMON_NAME));
                issuerO.append(getValueDataByPrefix(element, sPREFIX_ORGANIZATION));

                String value = getValueDataByPrefix(element, sPREFIX_ORGANIZATIONAL_UNIT);
                if (!value.isEmpty()) {
                    issuerOU = value;
                }
            }

            String validTo = getDateFormatted(certificate.getNotAfter());
            String validFrom = getDateFormatted(certificate.getNotBefore());

            return new CertificateInfo(subjectCN.toString(),
                    subjectOU,
                    subjectO.toString(),
                    issuerCN.toString(),
                    issuerOU,
                    issuerO.toString(),
                    validTo,
                    validFrom);
        }
    }

    private static String getValueDataByPrefix(String element, String prefix) {
        // Removes every occurrence of the prefix, not only a leading one, and any leading space
        // stays: " O=Bar" gives " Bar".
        return element != null && element.contains(prefix)
                ? element.replace(prefix, "")
                : sEMPTY_STRING;
    }

    private static synchronized String getDateFormatted(Date date) {
        // A null date gives empty text instead of a formatted value.
        return date != null ? sDATE_FORMAT.format(date) : sEMPTY_STRING;
    }

    private static String[] getSplittedElements(Principal principal) {
        // Escaped commas "\," are deleted before splitting, so "CN=Foo\, Inc,O=Bar" splits into
        // "CN=Foo Inc" and "O=Bar" and the escaped comma does not break a value; a null principal
        // gives no parts.
        return principal != null ?
                principal.getName().replace(sWASTE_CHARACTERS, sEMPTY_STRING).split(sSTRING_SEPARATOR)
                : new String[0];
    }
}
