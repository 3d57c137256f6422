/*
 * Interface for experiment tree nodes: JSON export, attribute sets, state, and passing child
 * changes and trackers down.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface ExperimentNode {

  JSONObject toJson();

  List<AttributeSet> getViewInfos();

  void applyChildChanges(boolean fromResume, Set<ExperimentNode> updatedModels);

  ViewState getState();

  void collectChildTrackers(Set<ExperimentNode> targets);

}
