/*
 * A tree node known only by its own id and its parent id.
 */
package com.prineza.toolkit.tree;

public interface INode {
	public String getTreeId();
	public String getTreePId();
}
