// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.Arrays;

/** Position of an item in its evidence tree: the child index at each level. */
public final class ItemPosition implements Comparable<ItemPosition> {
    private final int[] indexes;

    public ItemPosition(int[] indexes) {
        this.indexes = indexes;
    }

    public int[] toArray() {
        return indexes.clone();
    }

    @Override
    public int compareTo(ItemPosition other) {
        return Arrays.compare(indexes, other.indexes);
    }

    @Override
    public String toString() {
        return Arrays.toString(indexes);
    }
}
