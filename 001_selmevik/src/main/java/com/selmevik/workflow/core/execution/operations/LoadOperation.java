/*
 * Declares an empty operations class with no fields or methods.
 */
package com.selmevik.workflow.core.execution.operations;

public class LoadOperation {
}
