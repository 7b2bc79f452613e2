/*
 * Declares a CaseOperation subtype that adds nothing; it inherits all state, equality and checks.
 */
package com.selmevik.automate.utils.models.internal.purview.operations;

public class HoldOperation extends CaseOperation {
}
