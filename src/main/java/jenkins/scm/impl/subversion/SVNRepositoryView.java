package jenkins.scm.impl.subversion;

import java.io.Serializable;

import org.tmatesoft.svn.core.SVNNodeKind;

/**
 * Holds the value type of the maps that {@link SVNRepositoryViewCache} keeps.
 */
final class SVNRepositoryView {

    /**
     * A node's revision and kind. MapDB stores it by Java serialization.
     */
    static class NodeEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        final long revision;
        final SVNNodeKind kind;

        NodeEntry(long revision, SVNNodeKind kind) {
            this.revision = revision;
            this.kind = kind;
        }
    }
}
