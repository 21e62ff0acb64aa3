package hudson.scm.util;

import java.util.ArrayList;
import java.util.List;

// One path segment of the excluded-checkout tree that CheckOut builds.
public class Node {

	private String name;
	private List<Node> children = new ArrayList<Node>();

	public Node(String name) {
		this.name = name;
	}

	public Node getChildByName(String name) {
		for (Node child : this.children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public List<Node> getChildren() {
		return this.children;
	}
}
