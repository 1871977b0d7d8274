/*
 * Named, mutable list of AppItem entries; the name stays null until setName, and items is publicly
 * writable.
 */
package com.talterio.model;

import java.util.ArrayList;

public class AppGroup
{
	public ArrayList<AppItem> items;
	private String name;

	public AppGroup()
	{
		this.items = new ArrayList<AppItem>();
	}

	public AppGroup(AppItem item)
	{
		this.items = new ArrayList<AppItem>();
		this.items.add(item);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
