/*
 * Holds the settings an app passes to setup, with defaults: log everything, developer mode on, no
 * device name, no server URLs and no dashboard.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Options that an app hands to the SDK's setup.
 */
public class ApptimizeOptions {

    /** Log levels, least severe first: Log2 compares their ordinals. */
    public enum LogLevel {
        /**
         * Listed least severe first, because the order of declaration gives the ordinals that are
         * compared.
         */
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARNING("W"),
        ERROR("E");

        /**
         * One letter per level.
         */
        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    private LogLevel logLevel = LogLevel.VERBOSE;
    private boolean developerModeDisabled = false;
    private String deviceName = null;
    private final List<String> serverUrls = new ArrayList<>();
    private ConnectionSettings dashboard = null;

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public void setDeveloperModeDisabled(boolean developerModeDisabled) {
        this.developerModeDisabled = developerModeDisabled;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /** The base URLs of the SDK's servers, until a downloaded config names its own. */
    public List<String> getServerUrls() {
        // The list itself is returned, so a caller's change to it changes these options.
        return serverUrls;
    }

    public void setServerUrls(List<String> urls) {
        // The old URLs are cleared before copying, so the new list replaces them and earlier
        // references see the new contents; a null list throws after the clear.
        serverUrls.clear();
        serverUrls.addAll(urls);
    }

    /** Where the live dashboard channel connects; none when null. */
    public ConnectionSettings getDashboard() {
        return dashboard;
    }

    public void setDashboard(String host, int port) {
        // Each call replaces the previous host and port.
        dashboard = new ConnectionSettings(host, port);
    }
}
