/*
 * Wraps one final flag recording whether an item is selected.
 */
package com.talterio.data;

public class Choice
{
	public final boolean selected;
	
	public Choice(boolean selected)
	{
		this.selected = selected;
	}
}
