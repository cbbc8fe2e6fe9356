/*
 * Static helpers for formatting dates and for building the generic Type objects that Gson needs to
 * read parameterized replies.
 */
package com.ralbetor.core.utils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtils {

    public static String getDateToString(Date date, String pattern) {
        // A new SimpleDateFormat on each call keeps that non-thread-safe class from being shared
        // between callers; an invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The parameterized type rawType&lt;typeArguments&gt;, for Gson to read generic replies.
     */
    public static Type getType(Class<?> rawType, Class<?>... typeArguments) {
        // For example, getType(PinPadATMValidationResponse.class,
        // TransactionVerificationDomain.class) gives
        // PinPadATMValidationResponse<TransactionVerificationDomain>.
        return TypeToken.getParameterized(rawType, typeArguments).getType();
    }

}
