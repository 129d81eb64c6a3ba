/*
 * Null checks for lists: a null list counts as empty, and isNotEmpty is the exact negation of
 * isEmpty.
 */
package com.norledor.base.utils;

import java.util.List;

public class ListUtils {
    public static <E> boolean isEmpty(List<E> array) {
        return array == null || array.size() == 0;
    }

    public static <E> boolean isNotEmpty(List<E> array) {
        return array != null && array.size() != 0;
    }
}
