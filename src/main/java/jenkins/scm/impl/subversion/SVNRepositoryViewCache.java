/*
 * Keeps one reference-counted MapDB file database per repository UUID, shared by all callers
 * through the static OPEN map. A caller must pair each acquire with exactly one release. The last
 * release closes the database and removes it from the map. Every count change runs inside
 * ConcurrentHashMap.compute, which serializes updates for the same key.
 */
package jenkins.scm.impl.subversion;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.mapdb.DB;
import org.mapdb.DBMaker;

final class SVNRepositoryViewCache {
    private static final Logger LOGGER = Logger.getLogger(SVNRepositoryViewCache.class.getName());
    /**
     * An entry is present only while its instance has at least one reference.
     */
    static final ConcurrentMap<String, SVNRepositoryViewCache> OPEN = new ConcurrentHashMap<>();

    private final String uuid;
    private final File file;
    private final DB db;

    /**
     * Changed only inside OPEN.compute for this UUID, so no separate lock is used.
     */
    private int references;

    static File cacheFile(String uuid) {
        // Slashes and backslashes become underscores, so the UUID "a/b" maps to caches/svn-a_b.db
        // rather than a subdirectory.
        return new File(new File(Jenkins.get().getRootDir(), "caches"),
                "svn-" + uuid.replace('/', '_').replace('\\', '_') + ".db");
    }

    private static final int MAX_OPEN_ATTEMPTS = 10;

    /**
     * Unchecked so it can escape the compute lambda. When it does, compute adds no entry and
     * acquire rethrows it as an IOException.
     */
    private static class CacheOpenFailure extends RuntimeException {
        CacheOpenFailure(Throwable cause) {
            super(cause);
        }
    }

    static SVNRepositoryViewCache acquire(String uuid) throws IOException {
        File cacheFile = cacheFile(uuid);
        try {
            // Opening inside compute makes concurrent acquires for one UUID wait instead of
            // opening the same file twice.
            return OPEN.compute(uuid, (id, existing) -> {
                if (existing == null) {
                    return new SVNRepositoryViewCache(uuid, cacheFile);
                } else {
                    existing.references++;
                    return existing;
                }
            });
        } catch (CacheOpenFailure failure) {
            throw new IOException("failed to make/load " + cacheFile + ": " + failure.getCause(),
                    failure.getCause());
        }
    }

    void release() {
        OPEN.compute(uuid, (id, existing) -> {
            if (existing == null) {
                LOGGER.log(Level.WARNING, "release() for " + file + " is called more often than acquire()");
                return null;
            } else {
                existing.references--;
                if (existing.references <= 0) {
                    existing.closeDb();
                    return null;
                } else {
                    return existing;
                }
            }
        });
    }

    ConcurrentMap<String, SVNRepositoryView.NodeEntry> getHashMap(String name) {
        return db.getHashMap(name);
    }

    void commit() {
        db.commit();
    }

    DB getDb() {
        return db;
    }

    private SVNRepositoryViewCache(String uuid, File file) {
        this.uuid = uuid;
        this.file = file;
        this.references = 1;
        // The result is ignored; if the directory is missing, make fails and the retry loop
        // handles it.
        file.getParentFile().mkdirs();
        DB db = null;
        int count = 0;
        // a file that fails to open is deleted and recreated, up to a limited number of attempts
        while (db == null) {
            try {
                db = DBMaker.newFileDB(file).cacheWeakRefEnable().make();
            } catch (Throwable t) {
                // Deleting the unreadable file lets the next attempt create a fresh, empty
                // database.
                file.delete();
                LOGGER.log(Level.WARNING, "failing to make/load " + file, t);
                if (++count >= MAX_OPEN_ATTEMPTS) {
                    throw new CacheOpenFailure(t);
                }
            }
        }
        this.db = db;
    }

    private void closeDb() {
        try {
            db.close();
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "failing to close " + file, t);
        }
    }
}
