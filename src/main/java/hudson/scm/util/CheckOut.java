package hudson.scm.util;

import hudson.scm.SubversionSCM;

import java.io.File;
import java.io.IOException;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;

public class CheckOut {

	private SVNDepth depthUnknown;
	private SVNDepth depthEmpty;
	private SVNDepth depthImmediates;
	private SVNDepth depthInfinity;

	public CheckOut(SVNDepth depthImmediates, SVNDepth depthInfinity,
			SVNDepth depthUnknown, SVNDepth depthEmpty) {
		this.depthImmediates = depthImmediates;
		this.depthInfinity = depthInfinity;
		this.depthUnknown = depthUnknown;
		this.depthEmpty = depthEmpty;
	}

	public void checkOutIncluded(SVNUpdateClient svnuc, SVNRevision r,
			File local, SubversionSCM.ModuleLocation location, Boolean checkout)
			throws SVNException, IOException {
		String excludedCheckout = location.excludedCheckout;
		if (excludedCheckout != null) {
			// create tree
			Node tree = this.createTree(excludedCheckout, local.getName());
			if (checkout) {
				svnuc.doCheckout(location.getSVNURL(), local.getCanonicalFile(),
						SVNRevision.HEAD, r, depthImmediates, true);
				this.checkSubfolders(svnuc, r, tree, local);
			} else {
				svnuc.doUpdate(local.getCanonicalFile(), r, depthUnknown, true, true);
				this.updateSubfolders(svnuc, r, tree, local);	
			}
		}
	}
	
	private void updateSubfolders(SVNUpdateClient svnuc, SVNRevision r,
			Node excludeNode, File file) throws SVNException, IOException {
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}
		for (File nfile : files) {
			if (nfile.isDirectory()) {
				Node excludeNodeChild = excludeNode.getChildByName(nfile
						.getName());

				if (excludeNodeChild == null) {
					if(nfile.listFiles().length > 1){
						svnuc.doUpdate(nfile.getCanonicalFile(), r, depthUnknown, true,
								true);
					}else{
						svnuc.doUpdate(nfile.getCanonicalFile(), r, depthInfinity, true,
							true);
					}

				} else if (nfile.listFiles().length > 1 && excludeNodeChild.getChildren().size() == 0 ){
					svnuc.doUpdate(nfile.getCanonicalFile(), r, depthEmpty, true,
							true);
				}else if (excludeNodeChild.getChildren().size() > 0) {
					svnuc.doUpdate(nfile.getCanonicalFile(), r, depthUnknown, true,
							true);
					updateSubfolders(svnuc, r, excludeNodeChild, nfile);
				}

			}
		}
	}

	// Paths are separated by ';', their segments by '/'.
	private Node createTree(String excludedCheckout, String rootName) {
		Node tree = new Node(rootName);

		for (String path : excludedCheckout.split(";")) {
			Node currNode = tree;
			for (String pathItem : path.trim().split("/")) {
				Node childNode = currNode.getChildByName(pathItem);
				if (childNode == null) {
					childNode = new Node(pathItem);
					currNode.getChildren().add(childNode);
				}
				currNode = childNode;
			}
		}
		return tree;
	}

	private void checkSubfolders(SVNUpdateClient svnuc, SVNRevision r,
			Node excludeNode, File file) throws SVNException, IOException {
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}
		for (File nfile : files) {
			if (nfile.isDirectory()) {
				Node excludeNodeChild = excludeNode.getChildByName(nfile
						.getName());

				if (excludeNodeChild == null) {
					svnuc.doUpdate(nfile.getCanonicalFile(), r, depthInfinity, true,
							true);
				} else if (excludeNodeChild.getChildren().size() > 0) {
					svnuc.doUpdate(nfile.getCanonicalFile(), r, depthImmediates, true,
							true);
					checkSubfolders(svnuc, r, excludeNodeChild, nfile);
				}

			}
		}
	}

}
