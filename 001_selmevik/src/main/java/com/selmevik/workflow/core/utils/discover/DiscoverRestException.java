/*
 * An IOException that carries a DiscoverErrors object and builds its message from the messages of
 * the errors inside it.
 */
package com.selmevik.workflow.core.utils.discover;

import java.io.IOException;

public class DiscoverRestException extends IOException {

    DiscoverErrors discoverErrors;

    public DiscoverRestException(DiscoverErrors discoverErrors){
        this.discoverErrors = discoverErrors;
    }

    public DiscoverErrors getDiscoverErrors() {
        return discoverErrors;
    }

    /**
     * Returns an empty string for a null holder, a null list or an empty list, the lone message
     * for one error, and otherwise all messages joined by ", ", so errors "A" and "B" give "A, B".
     */
    @Override
    public String getMessage() {
        if(discoverErrors == null || discoverErrors.getErrors() == null || discoverErrors.getErrors().size() == 0){
            return "";
        } else if (discoverErrors.getErrors().size() == 1){
            return discoverErrors.getErrors().get(0).getMessage();
        } else {
            StringBuilder sb = new StringBuilder();
            for(DiscoverError discoverError : discoverErrors.getErrors()){
                // A separator is added only once text exists, so leading empty messages add no
                // comma.
                if(sb.length() > 0){
                    sb.append(", ");
                }
                sb.append(discoverError.getMessage());
            }
            return sb.toString();
        }
    }
}
