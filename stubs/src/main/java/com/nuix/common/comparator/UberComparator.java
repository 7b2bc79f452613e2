// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.common.comparator;

/** The code only holds a field of this type. */
public class UberComparator {
}
