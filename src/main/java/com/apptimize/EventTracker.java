/*
 * Records experiment enrollment sets and experiment/variant ranges in a SampleBuffer and publishes
 * each change that the buffer accepts, together with an Adler-32 checksum of its contents. The
 * constructor wires an EventDispatcher with a load listener, builds the Publisher from methods
 * registered by parameter list, and only then starts the dispatcher. Methods touching the sampler
 * run under this object's lock.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class EventTracker implements Lifecycle {

  static final String TAG = EventTracker.class.getSimpleName();
  private SdkContext sdkContext;
  /**
   * Shared state read and written by the synchronized methods below.
   */
  SampleBuffer sampler = new SampleBuffer();
  private Publisher publisher;

  private EventDispatcher dataStore;

  public EventTracker(Bootstrap data, SdkContext sdkContext) {
    this.sdkContext = sdkContext;
    dataStore = new EventDispatcher(this, data, sdkContext);
    dataStore.addHandler(EventDispatcher.LOADED, new TrackerLoadListener(this));

    try {
      // Each key is paired with a method of one parameter list, (Set, long) or (long, long, long);
      // published argument arrays follow these orders.
      publisher = new MethodRegistry(this)
          .register(keys[2],
              MethodLookup.find(EventTracker.class,
                  "", Set.class, long.class))
          .register(keys[0],
              MethodLookup.find(EventTracker.class,
                  "", long.class, long.class, long.class))
          .build(sdkContext.getConfig());
    } catch (NoSuchMethodException e) {
      // A failed lookup is logged and construction continues.
      Log2.error(TAG, keys[1], e);
    }
    // Started last, so the handler and publisher are already in place.
    start();
  }

  /** Adler-32 checksum over both of the sampler's maps. */
  @Override
  public synchronized long checksum() {
    Adler32 checksum = new Adler32();
    // Entries are folded in before ranges; keeping this order makes equal contents yield equal
    // checksums.
    DataUtils.updateChecksum(checksum, DataUtils.mapChecksum(sampler.getEntries()));
    DataUtils.updateChecksum(checksum, DataUtils.mapChecksum(sampler.getRanges()));
    return checksum.getValue();
  }

  @Override
  public void stop() {
    sdkContext.getConfig().requireServiceInstalled();
    dataStore.stop();
  }

  @Override
  public void flush() {
    sdkContext.getConfig().requireServiceInstalled();
    // Publishes only the current checksum, without a recorded change.
    publisher.publish(checksum());
  }

  @Override
  public synchronized void start() {
    dataStore.start();
  }

  protected synchronized void trackEvent(ExperimentSnapshot state) {
    // A null snapshot still records, passing a null set with the current time.
    recordSet(state == null ? null : state.getEnrolledIds(), System.currentTimeMillis());
  }

  // recordSet and recordRange are looked up by reflection in the constructor.

  private synchronized void recordSet(Set<Long> boostedExperiments, long now) {
    // Publishes only when addSet reports a change; the checksum is taken after the add, so it
    // describes the new state.
    if (sampler.addSet(boostedExperiments, now)) {
      publisher.publish(keys[4],
          checksum(), new Object[] {boostedExperiments, now});
    }
  }

  protected synchronized boolean checkRange(long experimentId, long variantId) {
    return recordRange(experimentId, variantId, System.currentTimeMillis());
  }

  private synchronized boolean recordRange(long experimentId, long variantId, long now) {
    boolean checked = sampler.addRange(
        experimentId, variantId, now);
    // Same pattern as recordSet: nothing is published when the range was not added.
    if (checked) {
      publisher.publish(keys[3],
          checksum(), new Object[] {experimentId, variantId, now});
    }
    return checked;
  }

  protected synchronized boolean isRecorded(long experimentId) {
    return sampler.contains(experimentId);
  }

  protected synchronized Map<Long, Long> getSnapshot() {
    return sampler.getEntries();
  }

  private static final String keys[] = new String[] {
      "",
      "",
      "",
      "",
      "",
  };
}
