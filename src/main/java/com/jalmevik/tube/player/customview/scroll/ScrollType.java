package com.jalmevik.tube.player.customview.scroll;

/**
 * What a HeaderScrollListener moves. HEADER is a view laid over the top of the list.
 */
public enum ScrollType {
    HEADER
}
