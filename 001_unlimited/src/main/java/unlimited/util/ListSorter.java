package unlimited.util;

import java.util.Arrays;

/**
 * Sorts strings by index: the array itself is left as it is.
 */
public class ListSorter {

    /**
     * Returns the indexes of values in ascending string order; equal strings keep their order.
     */
    public static int[] sort(final String[] values) {
        Integer[] index = new Integer[values.length];
        for (int i = 0; i < index.length; i++) index[i] = i;
        Arrays.sort(index, (a, b) -> values[a].compareTo(values[b]));
        int[] order = new int[index.length];
        for (int i = 0; i < index.length; i++) order[i] = index[i];
        return order;
    }
}
