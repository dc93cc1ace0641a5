/*
 * Stand-in for the Facebook SDK (a sign-in service that can't be had here). Only the members the
 * project calls. Login and game requests go through an activity result, as on a device: the
 * activity that asked gets the answer in onActivityResult and hands it to the CallbackManager.
 */
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + errorMessage;
    }
}
