package com.sky.shadowui.widget;

/**
 * A view whose focused look (zoom, shadow) draws past its own bounds. Each value is how many
 * pixels it reaches beyond that edge, so a parent can leave room or widen its clip.
 */
public interface FocusActiveExtender {

    int getExtendLeft();

    int getExtendTop();

    int getExtendRight();

    int getExtendBottom();
}
