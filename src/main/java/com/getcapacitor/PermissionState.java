/*
 * The three outcomes Plugin.getPermissionState computes for a declared permission alias.
 */
package com.getcapacitor;

/** State of a plugin's permission alias. */
public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
