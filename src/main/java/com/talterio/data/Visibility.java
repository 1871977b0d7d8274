/*
 * Wraps one final flag recording whether something is visible.
 */
package com.talterio.data;

public class Visibility
{
	public final boolean visible;
	
	public Visibility(boolean visible)
	{
		this.visible = visible;
	}
}
