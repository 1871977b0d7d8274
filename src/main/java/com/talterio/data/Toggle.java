/*
 * Wraps one final flag recording whether something is enabled.
 */
package com.talterio.data;

public class Toggle
{
	public final boolean enabled;
	
	public Toggle(boolean enabled)
	{
		this.enabled = enabled;
	}
}
