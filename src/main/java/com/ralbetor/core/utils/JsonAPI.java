/*
 * Sends JSON requests over HTTPS with RestTemplate and returns the response body as a String; each
 * call builds its own HTTP client and closes it afterwards. Every method except callAPIJsonV2
 * reads the shared static ApplicationConstants.token at call time and adds a bearer Authorization
 * header, a formatted timestamp, an API key and a signature header. The signature is an
 * HMAC-SHA256 over method, token, timestamp and the SHA-256 hex of the body, so the timestamp must
 * be captured before signing and the same body string must then be sent. Overloads that take a map
 * append caller headers after the fixed ones.
 */
package com.ralbetor.core.utils;

import com.ralbetor.core.constant.ApplicationConstants;

import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Holds no fields, so one instance can be shared across threads; the only shared input is the
 * static token, which is read once per request.
 */
public class JsonAPI {

    /**
     * Signs and POSTs the body to uri, then returns the response body; RestTemplate's default
     * error handler throws on 4xx and 5xx replies, so a failed call surfaces as an exception
     * rather than a null.
     */
    public String callAPIJson(String json, String uri) throws Exception {

        // Milliseconds plus zone offset are in the timestamp, and the same string goes into both
        // the timestamp header and the signed text, so they must not be formatted twice.
        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        String accessToken = ApplicationConstants.token;
        String authorization = "Bearer " + accessToken;
        // Computed before any connection is opened, so a failure here leaves no client to close.
        String authorizationValue = getOAUTHAuthorization();

        // Default SSL context uses the JVM's standard trust store and protocols; the factory wraps
        // it so the client below uses it for https URIs.
        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);

        // A fresh pooled client per call; it must be closed in the finally block below or its
        // connections stay open.
        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("access_token", accessToken);
        headers.add("Maybank-API-Key", "YOUR_API_KEY");
        headers.add("timestamp", timestamp);
        // The method string passed here must match the verb actually sent (POST for
        // postForObject), otherwise the signed text differs from what the server rebuilds.
        headers.add("signature", calculateSignature(HttpMethod.POST.toString(), accessToken, timestamp, json));
        headers.add("maybank-oauth-authorization", authorizationValue);
        headers.add(HttpHeaders.AUTHORIZATION, authorization);

        HttpEntity<String> entity = new HttpEntity<>(json, headers);
        try {
            return restTemplate.postForObject(uri, entity, String.class);
        } finally {
            httpClient.close();
        }
    }

    /**
     * Same request as callAPIJson but signed with calculateSignatureM2u and authorised with
     * getOAUTHAuthorizationM2u; both helpers currently have identical bodies to their plain
     * counterparts, so the headers come out the same.
     */
    public String callM2uAPIJson(String json, String uri) throws Exception {

        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        String accessToken = ApplicationConstants.token;
        String authorization = "Bearer " + accessToken;
        String authorizationValue = getOAUTHAuthorizationM2u();

        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);

        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("access_token", accessToken);
        headers.add("Maybank-API-Key", "YOUR_API_KEY");
        headers.add("timestamp", timestamp);
        headers.add("signature", calculateSignatureM2u(HttpMethod.POST.toString(), accessToken, timestamp, json));
        headers.add("maybank-oauth-authorization", authorizationValue);
        headers.add(HttpHeaders.AUTHORIZATION, authorization);

        HttpEntity<String> entity = new HttpEntity<>(json, headers);
        try {
            return restTemplate.postForObject(uri, entity, String.class);
        } finally {
            httpClient.close();
        }
    }

    /**
     * additionalHeader must not be null, since its entrySet is iterated without a check; an empty
     * map yields the same request as the two-argument overload.
     */
    public String callM2uAPIJson(String json, String uri, Map<String, String> additionalHeader) throws Exception {

        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        String accessToken = ApplicationConstants.token;
        String authorization = "Bearer " + ApplicationConstants.token;
        String authorizationValue = getOAUTHAuthorizationM2u();

        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);

        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("access_token", accessToken);
        headers.add("Maybank-API-Key", "YOUR_API_KEY");
        headers.add("timestamp", timestamp);
        headers.add("signature", calculateSignatureM2u(HttpMethod.POST.toString(), accessToken, timestamp, json));
        headers.add("maybank-oauth-authorization", authorizationValue);
        headers.add(HttpHeaders.AUTHORIZATION, authorization);

        // HttpHeaders.add appends rather than replaces, and names match case-insensitively, so a
        // key such as "timestamp" here gives that header a second value instead of overriding the
        // signed one.
        for (Map.Entry<String, String> entry : additionalHeader.entrySet()) {
            headers.add(entry.getKey(), entry.getValue());
        }

        HttpEntity<String> entity = new HttpEntity<>(json, headers);
        try {
            return restTemplate.postForObject(uri, entity, String.class);
        } finally {
            httpClient.close();
        }
    }

    /**
     * Signs with PATCH and sends via patchForObject; the HttpComponents factory is needed because
     * the JDK's default HttpURLConnection factory cannot issue PATCH.
     */
    public String patchM2uAPIJson(String json, String uri) throws Exception {

        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        String accessToken = ApplicationConstants.token;
        String authorization = "Bearer " + ApplicationConstants.token;
        String authorizationValue = getOAUTHAuthorizationM2u();

        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);

        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("access_token", accessToken);
        headers.add("Maybank-API-Key", "YOUR_API_KEY");
        headers.add("timestamp", timestamp);
        headers.add("signature", calculateSignatureM2u(HttpMethod.PATCH.toString(), accessToken, timestamp, json));
        headers.add("maybank-oauth-authorization", authorizationValue);
        headers.add(HttpHeaders.AUTHORIZATION, authorization);

        HttpEntity<String> entity = new HttpEntity<>(json, headers);
        try {
            // Returns the response body converted to String, or null if the reply has no body.
            return restTemplate.patchForObject(uri, entity, String.class);
        } finally {
            httpClient.close();
        }
    }

    /**
     * PATCH overload with extra headers; the extra headers are not part of the signed text, only
     * method, token, timestamp and body are.
     */
    public String patchM2uAPIJson(String json, String uri, Map<String, String> additionalHeader) throws Exception {

        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        String accessToken = ApplicationConstants.token;
        String authorization = "Bearer " + ApplicationConstants.token;
        String authorizationValue = getOAUTHAuthorizationM2u();

        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);

        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("access_token", accessToken);
        headers.add("Maybank-API-Key", "YOUR_API_KEY");
        headers.add("timestamp", timestamp);
        headers.add("signature", calculateSignatureM2u(HttpMethod.PATCH.toString(), accessToken, timestamp, json));
        headers.add("maybank-oauth-authorization", authorizationValue);
        headers.add(HttpHeaders.AUTHORIZATION, authorization);

        for (Map.Entry<String, String> entry : additionalHeader.entrySet()) {
            headers.add(entry.getKey(), entry.getValue());
        }

        HttpEntity<String> entity = new HttpEntity<>(json, headers);
        try {
            return restTemplate.patchForObject(uri, entity, String.class);
        } finally {
            httpClient.close();
        }
    }

    /**
     * GET has no body, so signing passes null and the payload hash becomes the SHA-256 of the
     * empty string.
     */
    public String getM2uAPIJson(String uri) throws Exception {

        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        String authorization = "Bearer " + ApplicationConstants.token;

        // Uses a factory with its own default client rather than the explicit SSL setup of the
        // POST methods, and sends no access_token, content type or OAuth header.
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, authorization);
        headers.add("Maybank-API-Key", "YOUR_API_KEY");
        headers.add("timestamp", timestamp);
        // Token is read from the static field again here; if another thread changes it between
        // this line and the Authorization line, the two headers can carry different tokens.
        headers.add("signature", calculateSignatureM2u(HttpMethod.GET.toString(), ApplicationConstants.token, timestamp, null));
        HttpEntity<String> request = new HttpEntity<>(headers);

        try {
            return restTemplate.exchange(uri, HttpMethod.GET, request, String.class).getBody();
        } finally {
            // destroy closes the HTTP client the factory created internally, playing the role
            // httpClient.close() has in the POST methods.
            requestFactory.destroy();
        }
    }

    /**
     * Same as the one-argument GET but appends caller headers after signing; additionalHeader must
     * be non-null.
     */
    public String getM2uAPIJson(String uri, Map<String, String> additionalHeader) throws Exception {

        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        String authorization = "Bearer " + ApplicationConstants.token;

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, authorization);
        headers.add("Maybank-API-Key", "YOUR_API_KEY");
        headers.add("timestamp", timestamp);
        headers.add("signature", calculateSignatureM2u(HttpMethod.GET.toString(), ApplicationConstants.token, timestamp, null));
        for (Map.Entry<String, String> entry : additionalHeader.entrySet()) {
            headers.add(entry.getKey(), entry.getValue());
        }
        HttpEntity<String> request = new HttpEntity<>(headers);

        try {
            return restTemplate.exchange(uri, HttpMethod.GET, request, String.class).getBody();
        } finally {
            requestFactory.destroy();
        }
    }

    /**
     * Signs an empty body with DELETE and discards any response body; errors still surface as
     * exceptions from exchange.
     */
    public void deleteM2uAPIJson(String uri) throws Exception {

        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        String authorization = "Bearer " + ApplicationConstants.token;

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, authorization);
        headers.add("Maybank-API-Key", "YOUR_API_KEY");
        headers.add("timestamp", timestamp);
        headers.add("signature", calculateSignatureM2u(HttpMethod.DELETE.toString(), ApplicationConstants.token, timestamp, null));
        HttpEntity<String> request = new HttpEntity<>(headers);

        try {
            // getBody is called but its value is dropped, so the method's only outcome is
            // returning normally or throwing.
            restTemplate.exchange(uri, HttpMethod.DELETE, request, String.class).getBody();
        } finally {
            requestFactory.destroy();
        }
    }
    
    /**
     * DELETE with caller headers appended after the fixed ones; a null map throws before any
     * request is sent.
     */
    public void deleteM2uAPIJson(String uri, Map<String, String> additionalHeader) throws Exception {

        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");
        String authorization = "Bearer " + ApplicationConstants.token;

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, authorization);
        headers.add("Maybank-API-Key", "YOUR_API_KEY");
        headers.add("timestamp", timestamp);
        headers.add("signature", calculateSignatureM2u(HttpMethod.DELETE.toString(), ApplicationConstants.token, timestamp, null));
        for (Map.Entry<String, String> entry : additionalHeader.entrySet()) {
            headers.add(entry.getKey(), entry.getValue());
        }
        HttpEntity<String> request = new HttpEntity<>(headers);

        try {
            restTemplate.exchange(uri, HttpMethod.DELETE, request, String.class).getBody();
        } finally {
            requestFactory.destroy();
        }
    }

    /**
     * Plain JSON POST with only a content type header: no token, timestamp, signature or OAuth
     * value, and no read of ApplicationConstants.
     */
    public String callAPIJsonV2(String json, String uri) throws Exception {

        SSLContext sslContext = SSLContexts.createDefault();
        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);

        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> entity = new HttpEntity<>(json, headers);
        try {
            return restTemplate.postForObject(uri, entity, String.class);
        } finally {
            httpClient.close();
        }
    }

    private static ClientHttpRequestFactory getClientHttpRequestFactory() {
        // In milliseconds, so 130000 gives a 130-second limit for both connecting and reading.
        int timeout = 130000;
        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory
                = new HttpComponentsClientHttpRequestFactory();
        clientHttpRequestFactory.setConnectTimeout(timeout);
        clientHttpRequestFactory.setReadTimeout(timeout);
        return clientHttpRequestFactory;
    }

    /**
     * Builds "METHOD:token:timestamp:bodyHash" and returns its HMAC-SHA256 as 64 lowercase hex
     * characters; for example POST with token "t" signs "POST:t:" + timestamp + ":" +
     * sha256Hex(json).
     */
    public String calculateSignature(String httpMethod, String accessToken, String timestamp, String payload) throws Exception {

        String payloadHex;

        // Null and empty both fall to the empty-string hash, so a GET signed with null and a POST
        // with "" produce the same payload part.
        if (payload != null && !payload.isEmpty()) {
            payloadHex = DigestUtils.sha256Hex(payload).toLowerCase();
        } else {
            payloadHex = DigestUtils.sha256Hex("").toLowerCase();
        }

        // A null accessToken is concatenated as the text "null" rather than failing, so an unset
        // token still yields a signature.
        String stringToSign = httpMethod + ":" + accessToken + ":" + timestamp + ":" + payloadHex;
        Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
        // Key bytes and the text below use the platform default charset via getBytes, while
        // sha256Hex encodes its input as UTF-8.
        SecretKeySpec secretKeyHMAC = new SecretKeySpec("YOUR_HMAC_SECRET".getBytes(), "HmacSHA256");
        hmacSHA256.init(secretKeyHMAC);
        // doFinal returns 32 bytes, which bytesToHex turns into 64 characters; the extra
        // toLowerCase has no effect since that output is already lowercase.
        return bytesToHex(hmacSHA256.doFinal(stringToSign.getBytes())).toLowerCase();

    }

    /**
     * Same algorithm, key and string layout as calculateSignature, so both return the same value
     * for the same inputs; changing one alone would make the two call paths diverge.
     */
    public String calculateSignatureM2u(String httpMethod, String accessToken, String timestamp, String payload) throws Exception {

        String payloadHex;

        if (payload != null && !payload.isEmpty()) {
            payloadHex = DigestUtils.sha256Hex(payload).toLowerCase();
        } else {
            payloadHex = DigestUtils.sha256Hex("").toLowerCase();
        }

        String stringToSign = httpMethod + ":" + accessToken + ":" + timestamp + ":" + payloadHex;
        Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKeyHMAC = new SecretKeySpec("YOUR_HMAC_SECRET".getBytes(), "HmacSHA256");
        hmacSHA256.init(secretKeyHMAC);
        return bytesToHex(hmacSHA256.doFinal(stringToSign.getBytes())).toLowerCase();

    }

    /**
     * Turns each byte into two hex digits, so the output length is always twice the input length;
     * an empty array gives "".
     */
    private static String bytesToHex(byte[] hashInBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hashInBytes) {
            // The %02x conversion treats the byte as unsigned, so -1 becomes "ff" and 10 becomes
            // "0a" rather than "a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Joins id and secret with a colon and Base64-encodes the result, the same shape as an HTTP
     * Basic credential; for "a:b" it returns "YTpi".
     */
    public String getOAUTHAuthorization() {
        String mix = "YOUR_CLIENT_ID";
        mix += ":" + "YOUR_CLIENT_SECRET";
        // Uses the standard encoder with padding and no line breaks, so the value fits in a single
        // header line.
        return Base64.getEncoder().encodeToString(mix.getBytes());
    }

    /**
     * Same body as getOAUTHAuthorization, so both currently return the identical encoded string.
     */
    public String getOAUTHAuthorizationM2u() {
        String mix = "YOUR_CLIENT_ID";
        mix += ":" + "YOUR_CLIENT_SECRET";
        return Base64.getEncoder().encodeToString(mix.getBytes());
    }

}
