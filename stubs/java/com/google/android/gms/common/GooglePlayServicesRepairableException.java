/*
 * Stand-in for Google Play services (games sign-in and the advertising id, which can't be had
 * here). Only the members the project calls.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
