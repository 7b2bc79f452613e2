/*
 * Sort key made of several values, each with its own direction, compared position by position so
 * that the first unequal position decides the order.
 */
package com.selmevik.workflow.core.utils.nuix;

import com.nuix.common.comparator.UberComparator;
import com.selmevik.workflow.core.execution.options.sorting.SortDirection;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

public class ComparableArray implements Comparable<ComparableArray>
{
	public Object[] data;
	public SortDirection[] sortDirections;
	private UberComparator uberComparator;

	public ComparableArray(Object[] data, SortDirection[] sortDirections)
	{
		this.data = data;
		this.sortDirections = sortDirections;
	}

	/**
	 * Nulls sort before any value, and two values that are not both Comparable count as equal.
	 */
	private int compare(Object o1, Object o2)
	{
		if (o1 == null && o2 == null)
			return 0;
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;

		if (o1 instanceof Comparable && o2 instanceof Comparable) {
			Comparable oc1 = (Comparable) o1;
			Comparable oc2 = (Comparable) o2;

			return ObjectUtils.compare(oc1, oc2);
		}

		return 0;
	}

	@Override
	public int compareTo(@NotNull ComparableArray o)
	{
		// The other array and sortDirections are read at the same indices, so both must be at
		// least as long as data. Any direction other than ASCENDING swaps the operands, so a null
		// comes last in descending order.
		for (int i = 0; i < data.length; ++i) {
			int result;
			if (sortDirections[i] == SortDirection.ASCENDING)
				result = compare(data[i], o.data[i]);
			else
				result = compare(o.data[i], data[i]);

			if (result != 0)
				return result;
		}

		return 0;
	}
}
