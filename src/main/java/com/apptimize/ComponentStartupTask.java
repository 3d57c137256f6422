/*
 * Brings up the loader's subsystems in a fixed order, from preferences and storage through
 * networking, messaging, tracking and results to uploads, then starts services.
 */
package com.apptimize;

class ComponentStartupTask extends Counter {
    final ComponentLoader owner;

    ComponentStartupTask(ComponentLoader loader) {
        this.owner = loader;
    }

    @Override
    public void run() {
        boolean wasToggled = ComponentLoader.toggled;
        owner.initPreferences();
        owner.initStorage();
        owner.initNetworking();
        owner.initMessaging();
        owner.initLifecycleTracking();
        owner.initExperiments();
        owner.initEventTracking();
        owner.initResults();
        owner.initUploads();
        owner.startServices();
        // Sets ComponentLoader.toggled to the opposite of the value read before the init calls,
        // and only when Counter.count is nonzero.
        if (Counter.count != 0) {
            ComponentLoader.toggled = !wasToggled;
        }
    }
}
