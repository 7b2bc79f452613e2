/*
 * ParameterException subtype with a message-only constructor, so this case can be caught apart
 * from its parent type.
 */
package com.selmevik.workflow.core.execution.exceptions;

import com.selmevik.automate.utils.exceptions.ParameterException;

public class RecursiveParameterException extends ParameterException {

    public RecursiveParameterException(String message) {
        super(message);
    }
}
