package com.prineza.toolkit.tree;

/**
 * A node of a tree; order places it among its siblings.
 */
public abstract class TreeNode implements INode {

	protected Integer order;

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
