package com.ralbetor.core.utils;

/**
 * The signed JSON calls of JsonAPI, under the name the validation service uses.
 */
public class RestAPI extends JsonAPI {
}
