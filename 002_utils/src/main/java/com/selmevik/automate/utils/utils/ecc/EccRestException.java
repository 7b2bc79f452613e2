/*
 * An IOException that carries the EccError returned by the server. Its message is built from that
 * error's own message each time it is read, and is empty when the error or its message is null.
 */
package com.selmevik.automate.utils.utils.ecc;

import com.selmevik.automate.utils.utils.ecc.responses.EccError;

import java.io.IOException;

public class EccRestException extends IOException {

    EccError eccError;

    public EccRestException(EccError eccError) {
        this.eccError = eccError;
    }

    public EccError getEccResponse() {
        return eccError;
    }

    @Override
    public String getMessage() {
        if (eccError != null && eccError.getMessage() != null) {
            return "There was an error with your request, server responded with " + eccError.getMessage();
        } else {
            return "";
        }
    }

}
