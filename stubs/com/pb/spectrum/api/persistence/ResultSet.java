package com.pb.spectrum.api.persistence;

import java.util.List;

/**
 * Stand-in for the host server's persistence API: the entities a query found.
 */
public interface ResultSet<T> {

    List<T> asList();
}
