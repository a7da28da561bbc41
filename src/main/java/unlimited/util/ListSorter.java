package unlimited.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts strings by index: the array itself is left as it is.
 */
public class ListSorter {

    /**
     * Returns the indexes of values in ascending string order; equal strings keep their order.
     */
    public static int[] sort(final String[] values) {
        Integer[] index = new Integer[values.length];
        for (int i = 0; i < index.length; i++) index[i] = new Integer(i);
        Arrays.sort(index, new Comparator() {
            public int compare(Object a, Object b) {
                return values[((Integer) a).intValue()].compareTo(values[((Integer) b).intValue()]);
            }
        });
        int[] order = new int[index.length];
        for (int i = 0; i < index.length; i++) order[i] = index[i].intValue();
        return order;
    }
}
