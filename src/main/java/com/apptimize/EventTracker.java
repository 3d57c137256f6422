package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class EventTracker implements SyncTarget {

  static final String TAG = EventTracker.class.getSimpleName();
  private EventSink config;
  SampleBuffer sampler = new SampleBuffer();
  private Logger logger;

  private ConfigLoader dataStore;

  public EventTracker(Bootstrap data, EventSink session) {
    config = session;
    dataStore = new ConfigLoader(this, data, config);
    dataStore.addListener(ConfigLoader.LOADED, new TrackerLoadListener(this));

    try {
      logger = new MethodRegistry(this)
          .register(keys[2],
              EventTracker.class.getDeclaredMethod(
                  "", Set.class, long.class))
          .register(keys[0],
              EventTracker.class.getDeclaredMethod(
                  "", long.class, long.class, long.class))
          .build(session.getChannel());
    } catch (NoSuchMethodException e) {
      Log2.error(TAG, keys[1], e);
    }
    load();
  }

  /** Adler-32 checksum over both of the sampler's maps. */
  @Override
  public synchronized long getChecksum() {
    Adler32 checksum = new Adler32();
    DataUtils.updateChecksum(checksum, DataUtils.mapChecksum(sampler.getEntries()));
    DataUtils.updateChecksum(checksum, DataUtils.mapChecksum(sampler.getRanges()));
    return checksum.getValue();
  }

  @Override
  public void stop() {
    config.getChannel().drain();
    dataStore.close();
  }

  @Override
  public void flush() {
    config.getChannel().drain();
    logger.publish(getChecksum());
  }

  @Override
  public synchronized void load() {
    dataStore.load();
  }

  protected synchronized void trackEvent(ExperimentSnapshot state) {
    recordSet(state == null ? null : state.getEnrolledIds(), System.currentTimeMillis());
  }

  // recordSet and recordRange are looked up by reflection in the constructor.

  private synchronized void recordSet(Set<Long> boostedExperiments, long now) {
    if (sampler.addSet(boostedExperiments, now)) {
      logger.log(keys[4],
          getChecksum(), new Object[] {boostedExperiments, now});
    }
  }

  protected synchronized boolean checkRange(long experimentId, long variantId) {
    return recordRange(experimentId, variantId, System.currentTimeMillis());
  }

  private synchronized boolean recordRange(long experimentId, long variantId, long now) {
    boolean checked = sampler.addRange(
        experimentId, variantId, now);
    if (checked) {
      logger.log(keys[3],
          getChecksum(), new Object[] {experimentId, variantId, now});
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
