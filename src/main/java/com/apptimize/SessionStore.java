/*
 * update takes a config's session actions and variables; getSession returns the resulting flags by
 * name.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * The feature flags of the session, updated from each config before it is evaluated.
 */
public interface SessionStore {
    void update(List<Action> sessionData, ConfigSnapshot2 variables);

    Map<String, Boolean> getSession();
}
