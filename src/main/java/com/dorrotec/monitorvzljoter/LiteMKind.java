package com.dorrotec.monitorvzljoter;

/**
 * Kind of the meter, told by its version: devices from 00.11 on keep a clock.
 */
public enum LiteMKind {
    /**
     * Also the fallback when the version is missing or its name does not parse.
     */
    Base,
    WithClocks
}
