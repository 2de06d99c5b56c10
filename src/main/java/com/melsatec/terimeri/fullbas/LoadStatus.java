/*
 * Outcomes grouped by operation: UNKNOWN, then the load states, the expand states and the save
 * states.
 */
package com.melsatec.terimeri.fullbas;

/**
 * Status of the playlist managers' last LOAD, EXPAND or SAVE.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
