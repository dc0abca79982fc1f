/*
 * Holds one node of a move tree with its parent link and ordered children, and walks a subtree in
 * preorder with an explicit stack instead of recursion.
 */
package solveza.chess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A node of a move tree. children keeps its order: index 0 is the main line and the others are
 * variations. Iterating a node visits it and then its subtree in preorder.
 */
class TreeNode<T> implements Iterable<TreeNode<T>> {
	T data;
	TreeNode<T> parent;
	List<TreeNode<T>> children = new ArrayList<TreeNode<T>>();

	TreeNode(T data) {
		this.data = data;
	}

	TreeNode<T> addChild(T child) {
		TreeNode<T> node = new TreeNode<T>(child);
		// Setting parent here is what lets walks up the tree, such as getLevel or PgnLoader.play,
		// reach the root.
		node.parent = this;
		children.add(node);
		return node;
	}

	/** Number of ancestors: 0 for the root, 1 for the first move. */
	int getLevel() {
		int level = 0;
		for (TreeNode<T> p = parent; p != null; p = p.parent)
			level++;
		return level;
	}

	boolean isLeaf() {
		return children.isEmpty();
	}

	TreeNode<T> getNextSibling() {
		if (parent == null)
			return null;
		// indexOf scans the siblings and matches by equals, which TreeNode does not override.
		int i = parent.children.indexOf(this) + 1;
		return i < parent.children.size() ? parent.children.get(i) : null;
	}

	TreeNode<T> getPrevSibling() {
		if (parent == null)
			return null;
		int i = parent.children.indexOf(this) - 1;
		return i >= 0 ? parent.children.get(i) : null;
	}

	/** Detaches this node and its subtree, and returns the parent. */
	TreeNode<T> remove() {
		if (parent != null)
			parent.children.remove(this);
		// The detached node keeps its parent field.
		return parent;
	}

	@Override
	public Iterator<TreeNode<T>> iterator() {
		final ArrayList<TreeNode<T>> stack = new ArrayList<TreeNode<T>>();
		stack.add(this);
		return new Iterator<TreeNode<T>>() {
			@Override
			public boolean hasNext() {
				return !stack.isEmpty();
			}

			@Override
			public TreeNode<T> next() {
				if (stack.isEmpty())
					throw new NoSuchElementException();
				TreeNode<T> node = stack.remove(stack.size() - 1);
				// Children are pushed in reverse so child 0, the main line, is popped first. For a
				// root with children A (child a1) and B, the order is root, A, a1, B.
				for (int i = node.children.size() - 1; i >= 0; i--)
					stack.add(node.children.get(i));
				return node;
			}
		};
	}
}
