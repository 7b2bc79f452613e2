/*
 * Orders version strings by their dot-separated numeric parts, parsed once in the constructor,
 * with plain string order as the tie-breaker.
 */
package com.selmevik.workflow.core.nuix;

import java.util.stream.Stream;

/**
 * Utility class to sort versions
 */
public class GenericVersion implements Comparable<GenericVersion> {

	private String versionText;
	private int[] arr = new int[0];

	public String getVersionText() {
		return versionText;
	}

	@Override
	public String toString() {
		return this.versionText;
	}

	@Override
	public int compareTo(GenericVersion other) {
		// Walks both arrays until both run out; a version that is a prefix of the other sorts
		// first, so 1.2 comes before 1.2.0.
		for (int i = 0; arr.length != i || other.arr.length != i; ++i) {
            if (arr.length == i) {
                return -1;
            }

            if (other.arr.length == i) {
                return 1;
            }

            int result = Integer.compare(arr[i], other.arr[i]);
            if (result != 0) {
                return result;
            }
        }

        // Equal parts with different text, such as 1.02 and 1.2 (both [1, 2]), are ordered by
        // string comparison, putting 1.02 first.
        return this.versionText.compareTo(other.versionText);
	}
	
	public GenericVersion(String versionStr) {
        this.versionText = versionStr;
        try {
	        this.arr = Stream.of(versionStr.split("\\."))
	                  .mapToInt(Integer::parseInt)
	                  .toArray();
		} catch(NumberFormatException e) {
			// non-numeric versions sort after all numeric ones
			arr = new int[1];
			arr[0] = Integer.MAX_VALUE;
		}
    }
}
