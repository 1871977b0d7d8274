/*
 * Category names by the number the category database stores per app; index 0, used when no row
 * matches, is null.
 */
package com.talterio.helpers.category;

public class CategoryNames {
	public final static String[] categoryNames = { null, "News & Books",
			"Media", "Business", "Others", "Travel", "Lifestyle", "Social",
			"Entertainment", "Personalization", "Tools", "Photography",
			"Shopping", "Games", "Google" };
}
