package com.ralbetor.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCommonUtils {

    /**
     * AES-128 key shared with the bank's services: 16 bytes.
     */
    private static final String AES_KEY = "YOUR_16_BYTE_KEY";

    /**
     * AES (ECB, PKCS5 padding) of the text's UTF-8 bytes, as Base64. A crypto failure is thrown
     * unchecked.
     */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

}
