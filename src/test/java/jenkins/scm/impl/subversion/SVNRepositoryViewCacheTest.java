/*
 * Exercises SVNRepositoryViewCache with its files under a temporary root. Committed entries
 * survive a close and reopen, and acquires of one key share an instance until the last release. A
 * file that is not a database gives empty maps, and a path that cannot be opened makes acquire
 * throw without leaving an entry in OPEN.
 */
package jenkins.scm.impl.subversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNNodeKind;

public class SVNRepositoryViewCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void pointRootFolderAtTemporaryFolder() {
        // The stub Jenkins reads this property on every getRootDir call, so cache files land in
        // this test's folder.
        System.setProperty("JENKINS_HOME", tmp.getRoot().getPath());
    }

    @Test
    public void committedEntriesOutliveTheLastRelease() throws IOException {
        SVNRepositoryViewCache cache = SVNRepositoryViewCache.acquire("a/b");
        cache.getHashMap("nodes").put("trunk", new SVNRepositoryView.NodeEntry(7, SVNNodeKind.DIR));
        cache.commit();
        cache.release();
        // The key's slash becomes an underscore in the file name, so key a/b maps to
        // caches/svn-a_b.db.
        assertTrue(new File(tmp.getRoot(), "caches/svn-a_b.db").isFile());

        cache = SVNRepositoryViewCache.acquire("a/b");
        SVNRepositoryView.NodeEntry entry = cache.getHashMap("nodes").get("trunk");
        cache.release();
        assertEquals(7, entry.revision);
        assertEquals(SVNNodeKind.DIR, entry.kind);
    }

    @Test
    public void lastReleaseClosesTheSharedInstance() throws IOException {
        SVNRepositoryViewCache first = SVNRepositoryViewCache.acquire("shared");
        assertSame(first, SVNRepositoryViewCache.acquire("shared"));
        // After two acquires and one release the instance is still in OPEN. The second release
        // removes it, and a third release on the closed instance throws nothing and adds nothing
        // back.
        first.release();
        assertSame(first, SVNRepositoryViewCache.OPEN.get("shared"));
        first.release();
        assertFalse(SVNRepositoryViewCache.OPEN.containsKey("shared"));
        first.release();
        assertFalse(SVNRepositoryViewCache.OPEN.containsKey("shared"));
    }

    @Test
    public void garbageFileIsReplacedByAnEmptyDatabase() throws IOException {
        File file = SVNRepositoryViewCache.cacheFile("garbage");
        file.getParentFile().mkdirs();
        // 4096 copies of a single byte, content the cache cannot read as a database.
        byte[] garbage = new byte[4096];
        Arrays.fill(garbage, (byte) 0x5A);
        Files.write(file.toPath(), garbage);

        SVNRepositoryViewCache cache = SVNRepositoryViewCache.acquire("garbage");
        assertTrue(cache.getHashMap("nodes").isEmpty());
        cache.release();
    }

    @Test
    public void fileThatCannotBeOpenedFailsAcquire() throws IOException {
        File file = SVNRepositoryViewCache.cacheFile("blocked");
        // A folder with a child sits where the database file should go, so it cannot be opened as
        // a file.
        assertTrue(new File(file, "occupied").mkdirs());
        try {
            SVNRepositoryViewCache.acquire("blocked");
            fail("acquire opened a folder");
        } catch (IOException expected) {
            assertFalse(SVNRepositoryViewCache.OPEN.containsKey("blocked"));
        }
    }
}
