/*
 * Runs the excluded checkout from the command line against a live repository. CheckOut fills or
 * updates the folder, and the resulting tree is printed. One NodeEntry per printed path is then
 * stored in the cache chosen by the repository's UUID. The cache is committed before it is
 * released, and release sits in finally, so the acquire is paired with a release even when a
 * lookup throws.
 */
package jenkins.scm.impl.subversion;

import hudson.scm.SubversionSCM;
import hudson.scm.util.CheckOut;
import hudson.scm.util.StaticStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * Plays the CI server's part: checks out, or updates, a working copy that leaves out the
 * excluded paths, prints its paths, and records each of them in the repository's cache.
 * Arguments: the repository URL, the working copy folder and the excluded paths.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        // Registers the DAV (http/https), svn and file protocol factories, since SVNKit opens only
        // URLs whose scheme has a factory set up.
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();

        // This has to come before the ModuleLocation constructor, which copies StaticStore's value
        // at the moment it runs.
        StaticStore.setExcludedCheckout(args[2]);
        SubversionSCM.ModuleLocation location = new SubversionSCM.ModuleLocation(args[0]);
        File local = new File(args[1]);
        SVNClientManager manager = SVNClientManager.newInstance();
        // The last argument is true only when the folder has no .svn admin folder, so a first run
        // checks out and later runs update the existing copy.
        new CheckOut(SVNDepth.IMMEDIATES, SVNDepth.INFINITY, SVNDepth.UNKNOWN, SVNDepth.EMPTY)
                .checkOutIncluded(manager.getUpdateClient(), SVNRevision.HEAD, local, location,
                        !new File(local, ".svn").exists());

        Path root = local.toPath();
        List<String> paths;
        // skip(1) drops the root, which the walk yields first. Path.startsWith compares whole name
        // elements, so .svn and everything under it are dropped, but a name such as .svnignore
        // stays; sorting keeps the printed order stable.
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.skip(1).map(root::relativize).filter(path -> !path.startsWith(".svn"))
                    .map(Path::toString).sorted().collect(Collectors.toList());
        }
        paths.forEach(System.out::println);

        SVNRepository repository = manager.createRepository(location.getSVNURL(), true);
        SVNRepositoryViewCache cache = SVNRepositoryViewCache.acquire(repository.getRepositoryUUID(true));
        try {
            ConcurrentMap<String, SVNRepositoryView.NodeEntry> nodes = cache.getHashMap("nodes");
            System.out.println("cache entries before: " + nodes.size());
            for (String path : paths) {
                // Revision -1 asks for HEAD, and each path is resolved against the location URL
                // the repository was opened at.
                SVNDirEntry entry = repository.info(path, -1);
                nodes.put(path, new SVNRepositoryView.NodeEntry(entry.getRevision(), entry.getKind()));
            }
            cache.commit();
            System.out.println("cache entries after: " + nodes.size());
        } finally {
            cache.release();
        }
        manager.dispose();
    }
}
