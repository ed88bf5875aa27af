package com.belmedex.libfilepicker.backend;

import android.os.FileObserver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A file observer that keeps working when several observe one folder. android.os.FileObserver
 * shares one watch among all observers of a path, so stopping one of them ends the events of all.
 * Here one FileObserver a path hands each event to every started FixedFileObserver of that path,
 * and stops only when the last of them stops.
 */
public abstract class FixedFileObserver {
    /**
     * One shared observer per path. The map is read and changed only while holding its own lock,
     * so a start and a stop on the same path cannot interleave.
     */
    private static final Map<String, SharedObserver> sObservers = new HashMap<>();

    private final String mPath;
    private final int mMask;

    public FixedFileObserver(String path, int mask) {
        mPath = path;
        mMask = mask;
    }

    public abstract void onEvent(int event, String path);

    public void startWatching() {
        synchronized (sObservers) {
            SharedObserver observer = sObservers.get(mPath);
            if (observer == null) {
                observer = new SharedObserver(mPath);
                sObservers.put(mPath, observer);
                observer.startWatching();
            }
            // A set, so starting twice adds this observer once and a single stop undoes it.
            observer.mListeners.add(this);
        }
    }

    public void stopWatching() {
        synchronized (sObservers) {
            SharedObserver observer = sObservers.get(mPath);
            // remove is false when this observer was not started, so a stray stop never ends the
            // watch the others rely on.
            if (observer != null && observer.mListeners.remove(this) && observer.mListeners.isEmpty()) {
                observer.stopWatching();
                sObservers.remove(mPath);
            }
        }
    }

    private static class SharedObserver extends FileObserver {
        /**
         * Copy-on-write because events arrive on FileObserver's own thread while start and stop
         * change the set.
         */
        final Set<FixedFileObserver> mListeners = new CopyOnWriteArraySet<>();

        SharedObserver(String path) {
            // Watches every event, since each listener's own mask is applied when dispatching; a
            // listener with mask 0 never receives events.
            super(path, ALL_EVENTS);
        }

        @Override
        public void onEvent(int event, String path) {
            for (FixedFileObserver listener : mListeners) {
                if ((event & listener.mMask) != 0) listener.onEvent(event, path);
            }
        }
    }
}
