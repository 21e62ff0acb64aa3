package hudson.scm;

import hudson.scm.util.StaticStore;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

public class SubversionSCM {

	public static class ModuleLocation {

		public final String remote;

		// Paths left out of the checkout, as StaticStore holds them when the location is made.
		public String excludedCheckout;

		public ModuleLocation(String remote) {
			this.remote = remote;
			this.excludedCheckout = StaticStore.getExcludedCheckout();
		}

		public SVNURL getSVNURL() throws SVNException {
			return SVNURL.parseURIEncoded(this.remote);
		}
	}
}
