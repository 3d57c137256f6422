/*
 * Declares what a synced experiment tree root must offer: its JSON form, a percent, a list of
 * names and the experiment bundles it collects.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * The root of an experiment tree as the SDK syncs it.
 */
public abstract class BaseNode implements Syncable {
    public abstract JSONObject toJson();

    public abstract int getPercent();

    public abstract List<String> getNames();

    public abstract List<ExperimentBundle> collectItems();
}
