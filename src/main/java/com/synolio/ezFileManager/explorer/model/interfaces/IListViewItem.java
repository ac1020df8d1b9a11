/*
 * Defines the contract for list rows: an icon plus selected and visible flags.
 */
package com.synolio.ezFileManager.explorer.model.interfaces;

public interface IListViewItem {
	
	public int getIcon();
	public boolean isSelect();
	public boolean isVisible();
	
	public void setSelect(boolean b);
	public void setVisible(boolean b);
	
}
