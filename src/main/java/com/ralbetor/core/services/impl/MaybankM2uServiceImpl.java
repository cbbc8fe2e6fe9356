/*
 * Logs a user in against a login endpoint and, if that succeeds, obtains an OAuth
 * client-credentials access token, reporting the combined outcome through a LoginCallback. The
 * password is AES-encrypted before the JSON login request is posted through JsonAPI to loginUrl. A
 * success code triggers generateOauthToken, which signs a request with HMAC-SHA256 and posts it to
 * oauthUrl over a short-lived HTTP client. A usable token is written into the static fields
 * ApplicationConstants.token and DigitalSecurity.TOKEN_TYPE. The callback receives true only when
 * both the login and the token request succeed.
 */
package com.ralbetor.core.services.impl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralbetor.core.constant.ApplicationConstants;
import com.ralbetor.core.constant.DigitalSecurity;
import com.ralbetor.core.controller.interfaces.LoginCallback;
import com.ralbetor.core.model.LoginRequest;
import com.ralbetor.core.model.LoginResponse;
import com.ralbetor.core.model.Oauth2Model;
import com.ralbetor.core.services.IMaybankM2uService;
import com.ralbetor.core.utils.AESCommonUtils;
import com.ralbetor.core.utils.CommonUtils;
import com.ralbetor.core.utils.JsonAPI;

import java.util.Base64;
import java.util.Date;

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
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class MaybankM2uServiceImpl implements IMaybankM2uService {

    private final JsonAPI jsonAPI;
    private final String loginUrl;
    private final String oauthUrl;

    public MaybankM2uServiceImpl(JsonAPI jsonAPI, String loginUrl, String oauthUrl) {
        this.jsonAPI = jsonAPI;
        this.loginUrl = loginUrl;
        this.oauthUrl = oauthUrl;
    }

    @Override
    public void callMaybankLoginServices(String username, String password, LoginCallback callback) {
        LoginResponse response;
        LoginRequest param = new LoginRequest();
        param.setUserName(username);
        param.setPassword(AESCommonUtils.encrypt(password));

        HttpHeaders header = new HttpHeaders();
        header.setContentType(MediaType.APPLICATION_JSON);
        // Preset so the catch block has an object to fill when the login call throws before
        // returning. An empty login reply makes Gson return null, so the catch presets it again.
        response = new LoginResponse();
        try {
            response = new Gson().fromJson(jsonAPI.callAPIJsonV2(new Gson().toJson(param), loginUrl), LoginResponse.class);

            // A null response code throws here and ends up in the catch as code "99".
            if (response.getResponseCode().equalsIgnoreCase(ApplicationConstants.SUCCESS_RESPONSE_CD)) {
                System.out.println("LOGIN : " + response.getDescErrorCodeEN());
                Oauth2Model responseOauthToken = generateOauthToken();
                // These setters write back the values already present, so the response keeps the
                // login reply's code and messages.
                response.setResponseCode(response.getResponseCode());
                response.setDescErrorCode(response.getDescErrorCode());
                response.setDescErrorCodeEN(response.getDescErrorCodeEN());
                // A null token model, as Gson returns for an empty body, is turned into an
                // exception so the catch reports "99".
                if (responseOauthToken == null) {
                    throw new Exception();
                } else {
                    if (responseOauthToken.getResponseCode().equals(ApplicationConstants.SUCCESS_RESPONSE_CD)) {
                        // The token is stored only when the data object exists and its access
                        // token is non-null and non-empty.
                        if (responseOauthToken.getDataAccessToken() != null &&
                                responseOauthToken.getDataAccessToken().getAccess_token() != null
                                && !responseOauthToken.getDataAccessToken().getAccess_token().isEmpty()) {

                            // Static fields are shared by every instance and thread, and each
                            // successful login overwrites the previous token.
                            ApplicationConstants.token = responseOauthToken.getDataAccessToken().getAccess_token();
                            DigitalSecurity.TOKEN_TYPE = responseOauthToken.getDataAccessToken().getToken_type();

                            //If Success Callback True
                            callback.onSucces(true, response);
                        } else {
                            // The token service reported success but sent no usable token, so the
                            // login is reported as unauthorized with the token reply's messages.
                            response.setResponseCode(ApplicationConstants.UNAUTHORIZED_RESPONSE_CD);
                            response.setDescErrorCode(responseOauthToken.getResponseMessageIN());
                            response.setDescErrorCodeEN(responseOauthToken.getResponseMessageEN());
                            callback.onSucces(false, response);
                        }
                    } else {
                        //If Not Success Callback False
                        response.setResponseCode(responseOauthToken.getResponseCode());
                        response.setDescErrorCode(responseOauthToken.getResponseMessageIN());
                        response.setDescErrorCodeEN(responseOauthToken.getResponseMessageEN());
                        callback.onSucces(false, response);
                    }
                }
            } else {
                System.out.println("LOGIN : " + response.getDescErrorCodeEN());
                response.setResponseCode(response.getResponseCode());
                response.setDescErrorCode(response.getDescErrorCode());
                response.setDescErrorCodeEN(response.getDescErrorCodeEN());
                callback.onSucces(false, response);
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            if (response == null) {
                response = new LoginResponse();
            }
            // Every exception, including network, parsing, null-pointer and token failures,
            // replaces the response code and messages with the fixed "99" system-unavailable
            // reply.
            response.setResponseCode("99");
            response.setDescErrorCode("Sistem Tidak Tersedia");
            response.setDescErrorCodeEN("System Unavaliable");
            callback.onSucces(false, response);
        }
    }

    /**
     * Builds the signed client-credentials request and returns the parsed token reply. It throws
     * on crypto, network or HTTP errors, and returns null when the body is empty.
     */
    private Oauth2Model generateOauthToken() throws Exception {
        String oauthCredential = "CLIENT_ID_PLACEHOLDER:CLIENT_SECRET_PLACEHOLDER";
        // The Base64 credential is used twice: as the authorization header value and as the HMAC
        // key.
        String base64Oauth = Base64.getEncoder().encodeToString(oauthCredential.getBytes());
        // The same timestamp string goes into the header and into the signed data, so both must
        // use this exact value.
        String timestamp = CommonUtils.getDateToString(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");

        String oauthSHAHex = DigestUtils.sha256Hex(base64Oauth.toLowerCase()).toLowerCase();
        // Signed data is the lowercase SHA-256 hex of the lowercased Base64 credential, the
        // timestamp and the grant type, joined by colons.
        String signatureData = oauthSHAHex + ":" + timestamp + ":" + "client_credentials";

        Mac hmacSHA256 = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(base64Oauth.getBytes(), "HmacSHA256");
        hmacSHA256.init(secretKey);
        // bytesToHex already yields lowercase hex, so the 32-byte HMAC becomes a 64-character
        // signature.
        String signature = bytesToHex(hmacSHA256.doFinal(signatureData.getBytes())).toLowerCase();

        // The default context uses the JVM's standard trust settings for the TLS connection.
        SSLContext sslContext = SSLContexts.createDefault();

        SSLConnectionSocketFactory csf = new SSLConnectionSocketFactory(sslContext);
        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(csf).build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        requestFactory.setHttpClient(httpClient);

        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("maybank-oauth-authorization", base64Oauth);
        headers.add("timestamp", timestamp);
        headers.add("signature", signature);

        JsonObject json = new JsonObject();
        // This grant type must match the one included in the signed data.
        json.addProperty("maybank-grant-type", "client_credentials");

        String jsonString = json.toString();

        HttpEntity<String> entity = new HttpEntity<>(jsonString, headers);

        String response;
        try {
            // RestTemplate's default error handler throws on 4xx and 5xx replies, and the finally
            // block still closes the client.
            response = restTemplate.postForObject(oauthUrl, entity, String.class);
        } finally {
            httpClient.close();
        }
        Gson gson = new Gson();
        // Gson returns null for a null or empty body, which the login method treats as a failure.
        return gson.fromJson(response, Oauth2Model.class);
    }

    private String bytesToHex(byte[] hashInBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hashInBytes) {
            // Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned:
            // 10 gives "0a" and -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
