/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

/** A lock by name across the platform's servers; the stand-in has one server. */
public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String name;
    private boolean held;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            held = held || HELD.add(name);
            return held;
        }
    }

    public boolean tryLock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public void unlock() {
        synchronized (HELD) {
            if (held) {
                HELD.remove(name);
                held = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
