/*
 * The three results ScrollTracker derives by comparing the offset at touch down with the offset at
 * touch end.
 */
package com.appyet.view.observablescrollview;

/**
 * The direction of a finished touch scroll: UP when the content moved up (the offset grew), DOWN
 * when it moved down, STOP when it did not move.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
