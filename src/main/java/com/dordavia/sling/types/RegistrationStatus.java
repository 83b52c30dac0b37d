/*
 * Two registration states, registered and unregistered, without serialized names.
 */
package com.dordavia.sling.types;

public enum RegistrationStatus {
    registered, unregistered
}
