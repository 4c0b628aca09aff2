package com.g1.dcg.stage;

/**
 * Stand-in for the host server's stage API: the port a stage reads its rows from.
 */
public interface InputPort {

    /**
     * @return the next row, or null once the input is exhausted
     */
    DataMap read();
}
