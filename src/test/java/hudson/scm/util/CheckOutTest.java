/*
 * Checks CheckOut against a fresh local repository that holds seven files under a/b, a/c, d and
 * the top folder. Each test sets the exclusion through StaticStore, builds a ModuleLocation and
 * then reads the working copy folder by folder. The first test checks out once and then updates
 * with a different exclusion, so it covers both values of the checkout flag.
 */
package hudson.scm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import hudson.scm.SubversionSCM;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class CheckOutTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SVNClientManager manager = SVNClientManager.newInstance();
	private SVNURL url;
	private File local;

	@Before
	public void makeRepository() throws Exception {
		FSRepositoryFactory.setup();
		this.url = SVNRepositoryFactory.createLocalRepository(this.tmp.newFolder("repo"), true, false);
		File tree = this.tmp.newFolder("tree");
		for (String path : new String[] { "a/b/x", "a/b/y", "a/c/z", "a/c/w", "d/e", "d/f", "top" }) {
			File file = new File(tree, path);
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		this.manager.getCommitClient().doImport(tree, this.url, "import", null, false, false, SVNDepth.INFINITY);
		// The folder is only named here, and the first checkout creates it, which the null-setting
		// test relies on.
		this.local = new File(this.tmp.getRoot(), "wc");
	}

	private void checkOut(String excluded, boolean checkout) throws Exception {
		StaticStore.setExcludedCheckout(excluded);
		SubversionSCM.ModuleLocation location = new SubversionSCM.ModuleLocation(this.url.toString());
		new CheckOut(SVNDepth.IMMEDIATES, SVNDepth.INFINITY, SVNDepth.UNKNOWN, SVNDepth.EMPTY)
				.checkOutIncluded(this.manager.getUpdateClient(), SVNRevision.HEAD, this.local, location, checkout);
	}

	private void assertHolds(String folder, String... names) {
		// File.list order is unspecified, hence the sort. When no names are given, the call
		// asserts that the folder is empty.
		String[] listed = new File(this.local, folder).list((dir, name) -> !name.equals(".svn"));
		Arrays.sort(listed);
		assertArrayEquals(folder, names, listed);
	}

	@Test
	public void checkOutLeavesOutExcludedPathsAndUpdateFollowsTheirChange() throws Exception {
		// Excluding a/b and d leaves both as empty folders, while a/c and top arrive in full.
		this.checkOut("a/b; d", true);
		assertHolds("", "a", "d", "top");
		assertHolds("a", "b", "c");
		assertHolds("a/b");
		assertHolds("a/c", "w", "z");
		assertHolds("d");

		// This updates the existing copy: a/b and d, excluded before, come back full, while a/c,
		// now excluded, is emptied.
		this.checkOut("a/c", false);
		assertHolds("a/b", "x", "y");
		assertHolds("a/c");
		assertHolds("d", "e", "f");
	}

	@Test
	public void noSettingChecksOutNothing() throws Exception {
		this.checkOut(null, true);
		assertFalse(this.local.exists());
	}
}
