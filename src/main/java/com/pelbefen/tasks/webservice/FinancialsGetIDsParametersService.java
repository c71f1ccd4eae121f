/*
 * Derives the server root from a service URL, requests the identity server parameters with a JSON
 * Accept header, and maps the reply into a FinancialsGetIdsResponse. Any status other than 200
 * becomes an IOException and a malformed body a JSONException. The connection is disconnected on
 * every path.
 */
package com.pelbefen.tasks.webservice;

import com.pelbefen.tasks.entity.FinancialsGetIdsResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest;

/**
 * Reads the identity server parameters of a Financials server as JSON over HTTP(S). HTTPS uses
 * the default socket factory and hostname verifier of HttpsURLConnection, which SslPinning sets.
 */
public class FinancialsGetIDsParametersService {

    private static final String SERVICES_PATH = "/services/";

    private static final String IDS_PARAMETERS_PATH = "/services/common/mobile/ids-parameters";

    /**
     * @param serviceUrl the server URL, with or without the path of a service below /services/
     */
    public FinancialsGetIdsResponse getFinancialsIDsParameters(String serviceUrl) throws IOException, JSONException {
        String baseUrl = serviceUrl;
        if (baseUrl.contains(SERVICES_PATH)) {
            baseUrl = baseUrl.substring(0, baseUrl.indexOf(SERVICES_PATH));
        }
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + IDS_PARAMETERS_PATH).openConnection();
        try {
            // Both connecting and reading are limited by ApiRequest.TIME_OUT, in the milliseconds
            // that URLConnection expects.
            connection.setConnectTimeout(ApiRequest.TIME_OUT);
            connection.setReadTimeout(ApiRequest.TIME_OUT);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status: " + status);
            }
            return parseResponse(new JSONObject(readBody(connection.getInputStream())));
        } finally {
            connection.disconnect();
        }
    }

    private static FinancialsGetIdsResponse parseResponse(JSONObject json) throws JSONException {
        FinancialsGetIdsResponse response = new FinancialsGetIdsResponse();
        response.identityServerTenantId = readString(json, "identityServerTenantId");
        response.openIdAuthorisationEndPoint = readString(json, "openIdAuthorisationEndPoint");
        response.openIdClientId = readString(json, "openIdClientId");
        // optBoolean gives false when the key is missing.
        response.useContainerManagedAuthentication = json.optBoolean("useContainerManagedAuthentication");
        response.useOpenIDConnectAuthentication = json.optBoolean("useOpenIDConnectAuthentication");
        return response;
    }

    private static String readString(JSONObject json, String name) throws JSONException {
        // A missing key and an explicit JSON null both give null here, instead of the exception
        // that getString throws for a missing key.
        return json.isNull(name) ? null : json.getString(name);
    }

    private static String readBody(InputStream stream) throws IOException {
        // The try-with-resources closes the stream. All the bytes are gathered before decoding, so
        // a UTF-8 character split across two 4096-byte reads is not broken.
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
