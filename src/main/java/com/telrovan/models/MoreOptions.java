/*
 * Holds one menu entry: a name, an integer type and an integer drawable, all set by the
 * constructor.
 */
package com.telrovan.models;

public class MoreOptions 
{
	public String menuName;
	public int type;
	public int drawable;
	
	public MoreOptions(String menuName, int type, int drawable)
	{
		this.menuName = menuName;
		this.type = type;
		this.drawable = drawable;
    }
}
