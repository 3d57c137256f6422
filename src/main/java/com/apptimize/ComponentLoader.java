/*
 * Splits the SDK's startup into steps that fill shared fields: preferences and settings first,
 * then storage, networking, messaging, lifecycle tracking, experiments, event tracking, results
 * and uploads, and last startServices. Each step reads fields that earlier steps set. For example,
 * initExperiments needs storage, metrics and syncClient, and initResults needs experimentManager
 * and activityTracker, so the order must not change. The loader is itself given to SyncManager as
 * its SessionRestarter.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The SDK's start: creates its parts, joins them and starts them, one step each, in the order that
 * ComponentStartupTask runs the steps.
 */
class ComponentLoader implements SessionRestarter {
    static boolean toggled;

    private static final String TAG = ComponentLoader.class.getSimpleName();
    /**
     * Period in milliseconds given to TimingSource for config syncs.
     */
    private static final long SYNC_INTERVAL_MS = 3000;
    /**
     * Period in milliseconds given to the PollThread watchdog.
     */
    private static final int WATCHDOG_INTERVAL_MS = 10000;

    private final Context context;
    /**
     * The context as passed in, kept apart from context, which is the application context; only
     * Application2 receives this one.
     */
    private final Context startContext;
    private final String appKey;
    private final ApptimizeOptions options;
    private final Properties properties;

    Config settings;
    SdkContext sdkContext;
    EventSink killSwitch;
    Bootstrap storage;
    Bootstrap previewStorage;
    MetricsQueue metrics;
    ConfigFetcher fetcher;
    TimingSource syncClient;
    Application2 application;
    ActivityTracker activityTracker;
    ConfigState startupReport;
    ExperimentManager experimentManager;
    SyncManager syncManager;
    PopupManager popupManager;
    DeveloperModeCheck developerCheck;
    ApptimizeManager2 manager;
    PollThread watchdog;

    ComponentLoader(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        this.startContext = context;
        // The application context outlives any activity that was passed in, so the long-lived
        // parts hold it.
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.options = options;
        this.properties = properties;
    }

    void initPreferences() {
        KeyValueStorage.getInstance().initialize(context);
        Log2.setLevel(options.getLogLevel());
        settings = new Config(context, true);
        sdkContext = new SdkContext(settings, new Timers(Looper.getMainLooper()), new ExperimentStore());
        Apptimize.c = sdkContext;
        EventSink.cleanupOldCaches(context, sdkContext);
        killSwitch = new EventSink(context, sdkContext, true, UserIdentity.isDebuggable(context, sdkContext));
        // A blocked kill switch turns the SDK off in settings; startServices then disables the SDK
        // and returns early.
        if (killSwitch.isBlocked()) {
            settings.setEnabled(false);
        }
        killSwitch.writeCache(appKey);
    }

    void initStorage() {
        // Live and preview values go to separate files in a folder named after this class under
        // the app's files directory.
        File directory = new File(context.getFilesDir(), TAG);
        storage = new Bootstrap(new File(directory, "live"));
        previewStorage = new Bootstrap(new File(directory, "preview"));
        ApptimizeManager2.initializeSdk(storage, previewStorage, context, sdkContext);
    }

    void initNetworking() {
        metrics = new MetricsQueue(new ApptimizeCore(context, sdkContext));
        fetcher = new ConfigFetcher(sdkContext, appKey, options.getServerUrls(), killSwitch);
        // Config syncs run every 3000 ms through TimingSource, which startServices starts.
        syncClient = new TimingSource(fetcher, SYNC_INTERVAL_MS);
    }

    void initMessaging() {
        // Needs context to be an Application, or the cast throws ClassCastException.
        sdkContext.getConfig().initialize((Application) context);
    }

    void initLifecycleTracking() {
        application = new Application2(startContext);
        activityTracker = new ActivityTracker(application, sdkContext, killSwitch);
    }

    void initExperiments() {
        startupReport = new ConfigState();
        String deviceKey = FileUtil.getUuid();
        ValueSource values = new ValueSource(Collections.<String, Object>emptyMap());
        // Each processing pass sets startupReport's timestamp to the current time, so the report
        // shows the latest pass.
        List<Apptimize.OnExperimentsProcessedListener> processed = Collections.<Apptimize.OnExperimentsProcessedListener>singletonList(
                new Apptimize.OnExperimentsProcessedListener() {
                    @Override
                    public void onExperimentsProcessed() {
                        startupReport.updateTimestamp(System.currentTimeMillis());
                    }
                });
        // Every store and event tracker here reads and writes the same live Bootstrap.
        experimentManager = new ExperimentManager(new ExperimentCache(storage, sdkContext, false), metrics,
                new SessionHistory(), new VariableStore(storage, sdkContext), new EventTracker2(storage, sdkContext),
                new FeatureFlagStore(), new TagStore(), new EventTracker(storage, sdkContext), null, null, null, processed,
                values, deviceKey, appKey, UserIdentity.loadSavedValue(context),
                Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), storage, previewStorage,
                values, syncClient, context, sdkContext, new DeviceInfo(deviceKey, new SnapshotState(Collections.<String, Object>emptyMap())),
                UserIdentity.isDebuggable(context, sdkContext), false);
    }

    void initEventTracking() {
        // Needs experimentManager and activityTracker, so this step runs after
        // initLifecycleTracking and initExperiments.
        sdkContext.getEventReporter().attach(experimentManager);
        experimentManager.attachJob(activityTracker);
    }

    void initResults() {
        ConnectionSettings dashboard = options.getDashboard();
        // The last argument is true exactly when the options give no dashboard.
        syncManager = new SyncManager(appKey, FileUtil.getUuid(), FileUtil.getBuild(), context.getPackageName(),
                dashboard, experimentManager, this, sdkContext, dashboard == null);
        syncManager.registerLifecycle(activityTracker);
        popupManager = new PopupManager(context.getClassLoader(), application, syncManager, sdkContext, experimentManager,
                new Scheduler(), new BatchSender(context), false);
    }

    void initUploads() {
        // Receives whether settings are enabled at this point, which is after initPreferences may
        // have turned them off for the kill switch.
        manager = new ApptimizeManager2(experimentManager, syncManager, sdkContext, context, appKey, storage, previewStorage,
                options, properties, settings.isEnabled());
        Apptimize.manager = manager;
        developerCheck = new DeveloperModeCheck(context, sdkContext, appKey, options.getDeviceName(), fetcher, options, properties);
    }

    void startServices() {
        // The kill switch's results reach the SDK before the enabled check below.
        killSwitch.flushToSdk(sdkContext);
        // A disabled SDK, such as one blocked by the kill switch, stops here. Nothing below runs,
        // so the kill switch cache is not deleted.
        if (!settings.isEnabled()) {
            Apptimize.disable();
            return;
        }
        syncClient.startIfReady();
        startupReport.update(System.currentTimeMillis(), (long) settings.getSessionCounter(), settings.isEnabled(), developerCheck.isBlocked());
        watchdog = new PollThread(syncManager, WATCHDOG_INTERVAL_MS);
        // Daemon, so the watchdog never keeps the process alive on its own.
        watchdog.setDaemon(true);
        watchdog.start();
        RolloutManager.init(context, FileUtil.getUuid(), new SessionCheck(true, settings.isEnabled()));
        BackgroundExecutors.executor.execute(new EnvironmentCheckTask(new EnvironmentMonitor(context, sdkContext, false), sdkContext));
        // While developer mode blocks the SDK, a background task waits for the check's result and
        // passes it to SyncManager's disabled flag, so this thread does not wait.
        if (developerCheck.isBlocked()) {
            BackgroundExecutors.executor.execute(new Counter() {
                @Override
                public void run() {
                    syncManager.setDisabled(developerCheck.awaitResult());
                }
            });
        }
        // Reached only when the SDK stayed enabled.
        killSwitch.deleteCache();
    }

    /** A new session evaluates the experiments again, as a return to the foreground does. */
    @Override
    public void restart() {
        experimentManager.applyOverrides(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
