package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * Exchanges synchronization messages between the state machines of different processes.
 */
abstract class MessageBridge {

  /**
   * Returns the Messenger that other processes can use to communicate
   * with this bridge.
   */
  abstract Messenger getMessenger();

  /**
   * Sends a change notification for the given tag to the other processes.
   */
  abstract void notifyChanged(String tag, long checksum);

  /**
   * Called when a peer's state machine changes.
   */
  abstract void handleSync(Message message);

  /**
   * Called to broadcast a message to all of the peers.
   */
  abstract void broadcast(Message message);
}
