/*
 * Keeps, for every SyncEventType, an ordered table of weakly held listeners keyed by UUID, and
 * delivers events to them by posting to a Handler. register adds one listener under one type and
 * returns a SyncKey; registerAll adds one listener under several types with a single shared UUID
 * and returns a SyncGroup, which unregisterAll uses to remove it from each type. dispatch walks a
 * type's table under that table's lock and posts each live listener's onResult with a SyncKey
 * naming that listener and type. Because only weak references are kept, a caller must hold its
 * listener strongly for as long as it wants events.
 */
package com.sylalor.colornote.sync;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public class EventRegistry {
  private static final Logger LOGGER = Logger.getLogger("ColorNote.EventRegistry");
  private final Handler handler;
  /**
   * Filled with one table per event type in the constructor and not changed by this class
   * afterwards, so lookups in the outer map need no lock; each inner map is its own lock.
   * LinkedHashMap keeps delivery in registration order.
   */
  final HashMap<SyncEventType, LinkedHashMap<UUID, WeakReference<ResultCallback>>> listenersByEvent = new HashMap<SyncEventType, LinkedHashMap<UUID, WeakReference<ResultCallback>>>();

  public EventRegistry(Handler handler) {
    this.handler = handler;

    for (SyncEventType item : SyncEventType.values()) {
      listenersByEvent.put(item, new LinkedHashMap<UUID, WeakReference<ResultCallback>>());
    }
  }

  private LinkedHashMap<UUID, WeakReference<ResultCallback>> listenersFor(SyncEventType item) {
    LinkedHashMap<UUID, WeakReference<ResultCallback>> listeners = listenersByEvent.get(item);
    // Every type gets a table in the constructor, so reaching this means the map no longer matches
    // the enum.
    if (listeners == null)
      throw new IllegalStateException();

    return listeners;
  }

  private static void putListener(Map<UUID, WeakReference<ResultCallback>> listeners, UUID uuid, WeakReference<ResultCallback> listener) {
    synchronized (listeners) {
      listeners.put(uuid, listener);
    }
  }

  private static ResultCallback getListener(Map<UUID, WeakReference<ResultCallback>> listeners, UUID uuid) {
    // Not locked itself; dispatch calls it while already holding the table's lock.
    WeakReference<ResultCallback> ref = listeners.get(uuid);
    if (ref == null)
      throw new IllegalStateException();

    // Returns null once the listener has been garbage collected; its entry remains until it is
    // unregistered.
    return ref.get();
  }

  private static boolean removeListener(final Map<UUID, WeakReference<ResultCallback>> listeners, final UUID uuid) {
    synchronized (listeners) {
      return (listeners.remove(uuid) != null);
    }
  }

  private static int removeListenerIfPresent(final Map<UUID, WeakReference<ResultCallback>> listeners, final UUID uuid) {
    synchronized (listeners) {
      // Counts 1 or 0 so unregisterAll can total removals across types.
      return (listeners.remove(uuid) != null) ? 1 : 0;
    }
  }

  public void dispatch(final SyncEventType type, final Object data) {
    final LinkedHashMap<UUID, WeakReference<ResultCallback>> listeners = listenersFor(type);

    // The lock is held while posting, not while listeners run, since callbacks run later on the
    // Handler's thread.
    synchronized (listeners) {
      for (final UUID uuid : listeners.keySet()) {
        ResultCallback listener = getListener(listeners, uuid);
        // Collected listeners are skipped silently rather than removed.
        if (listener == null)
          continue;

        // The key carries the event type so a listener registered for several types can tell which
        // one fired.
        final SyncKey key = new SyncKey(uuid, type);
        // If posting fails, the exception leaves the loop, so listeners later in the table miss
        // this event.
        postEvent(key, listener, data);
      }
    }
  }

  void postEvent(final SyncKey key, final ResultCallback listener, final Object data) {
    // Handler.post returns false when its looper is exiting, in which case the runnable will never
    // run.
    boolean posted = handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onResult(key, data);
      }
    });

    if (!posted) {
      LOGGER.severe("handler.post() failed");
      throw new IllegalStateException("EventRegistry looper processing the message queue may be exiting");
    }
  }

  public SyncKey register(final ResultCallback listener, SyncEventType item) {
    // A random UUID per registration keeps keys distinct even when the same listener registers
    // twice.
    UUID uuid = UUID.randomUUID();
    WeakReference<ResultCallback> listenerRef = new WeakReference<ResultCallback>(listener);
    Map<UUID, WeakReference<ResultCallback>> listeners = listenersFor(item);
    putListener(listeners, uuid, listenerRef);

    return new SyncKey(uuid, item);
  }

  public SyncGroup registerAll(final ResultCallback listener, SyncEventType... items) {
    UUID uuid = UUID.randomUUID();
    WeakReference<ResultCallback> listenerRef = new WeakReference<ResultCallback>(listener);
    // The LinkedHashSet drops repeated types while keeping their first order, e.g. (A, B, A)
    // becomes [A, B].
    LinkedHashSet<SyncEventType> itemSet = new LinkedHashSet<SyncEventType>(Arrays.asList(items));
    SyncEventType[] resultedItems = itemSet.toArray(new SyncEventType[0]);

    for (SyncEventType item : resultedItems) {
      Map<UUID, WeakReference<ResultCallback>> listeners = listenersFor(item);
      putListener(listeners, uuid, listenerRef);
    }

    return new SyncGroup(uuid, resultedItems);
  }

  /**
   * Returns how many of the group's types still held the listener, e.g. 2 for a three-type group
   * where one type was already unregistered.
   */
  public int unregisterAll(SyncGroup group) {
    int removed = 0;
    for (SyncEventType item : group.items) {
      Map<UUID, WeakReference<ResultCallback>> listeners = listenersFor(item);
      removed += removeListenerIfPresent(listeners, group.uuid);
    }

    return removed;
  }

  /**
   * Returns false if the key was already removed or never registered here.
   */
  public boolean unregister(SyncKey key) {
    Map<UUID, WeakReference<ResultCallback>> listeners = listenersFor(key.item);
    return removeListener(listeners, key.uuid);
  }
}
