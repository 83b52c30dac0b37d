/*
 * Three login providers without serialized names, so Gson uses the constant names.
 */
package com.dordavia.sling.types;

public enum LoginProvider {
    phoneNumber, facebook, google
}
