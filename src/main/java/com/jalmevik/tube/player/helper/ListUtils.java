/*
 * Returns true only for a non-null list with at least one element.
 */
package com.jalmevik.tube.player.helper;

import java.util.List;

public class ListUtils {

    public static <E> boolean isNotEmpty(List<E> list) {
        return (list != null) && (list.size() != 0);
    }
}
