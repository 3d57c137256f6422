/*
 * Implementers expose audience filters and condition filters as two separate condition lists.
 */
package com.apptimize;

import java.util.List;

/**
 * A tree node with its two blocks of targeting conditions.
 */
public interface Publishable {
    List<Condition> getAudienceFilters();

    List<Condition> getConditionFilters();
}
