package org.renvaren.app.lib.common.model.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree of ids (e.g. the items of a menu and their sub-items).
 */
public class Tree
{
	private final String id;
	private final List<Tree> children = new ArrayList<Tree>();

	public Tree()
	{
		this("");
	}

	public Tree(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public List<Tree> getChildren()
	{
		// Returns the live list, not a copy.
		return children;
	}

	/**
	 * Adds a child with this id and returns it.
	 */
	public Tree addChild(String id)
	{
		// Each call adds a new node, even for an id already present.
		Tree child = new Tree(id);
		children.add(child);
		return child;
	}
}
