package com.g1.dcg.stage;

/**
 * Stand-in for the host server's stage API: the port a stage passes its rows on to.
 */
public interface OutputPort {

    void write(DataMap dataMap);
}
