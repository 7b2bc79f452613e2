/*
 * A checked exception that has no message or cause, so it carries meaning only through its type.
 */
package com.selmevik.workflow.core.utils.discover;

public class DiscoverCaseDoesNotExistException extends Exception{
    public DiscoverCaseDoesNotExistException(){

    }
}
