/*
 * Turns a TreeNode tree into one String form.
 */
package com.prineza.toolkit.tree;

public interface ITreeUtil {
	public String render(TreeNode tree);
}
