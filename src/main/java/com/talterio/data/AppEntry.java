/*
 * Holds one app's name, label, package name, tag array and icon URI in final fields; the
 * constructor takes label before packageName.
 */
package com.talterio.data;

public class AppEntry
{
	public final String name;
	public final String packageName;
	public final String label;
	public final String[] tags;
	public final String iconUri;
	
	public AppEntry(String name, String label, String packageName,
			String[] tags, String iconUri)
	{
		this.name = name;
		this.packageName = packageName;
		this.label = label;
		this.tags = tags;
		this.iconUri = iconUri;
	}
}
