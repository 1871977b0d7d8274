/*
 * Mutable record for one list entry, such as an installed app, a category group, a header, a
 * separator or an ad, with public fields. Each constructor sets only the fields for its kind;
 * every other field keeps the Java default of false, 0 or null. Two shared comparators order
 * items, one by the first letter of the title and one by launch count from highest to lowest.
 */
package com.talterio.model;

import android.content.Context;

import com.talterio.R;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.device.DeviceHelper;

import java.util.Comparator;

/**
 * Application item in the list.
 * 
 */
public class AppItem
{
	public int				position;
	public int				priority;
	public int				launchCount;
	public boolean			installed;
	public boolean			header;
	public boolean			separator;
	public boolean			selectable;
	
	public String			type;
	
	public String			packageName;
	public String			key;
	public String			title;
	public String			iconUri;
	
	public boolean			selected;
	public boolean			checked;
	public boolean			hidden;
	public boolean			locked;
	public boolean			visible;	
	public boolean			system;
	public boolean                  ad;

	@SuppressWarnings("rawtypes")
	public static Comparator<AppItem> mNameComparator = new Comparator()
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareItems((AppItem)lhs, (AppItem)rhs);
		}
		
		public int compareItems(AppItem item1, AppItem item2)
		{
			// On a null or empty title the exception is reported and any character not yet read
			// stays 0. For example, an empty second title gives s1Char minus 0, which sorts it
			// first.
			char s1Char = 0;
			char s2Char = 0;
			try
			{
				s1Char = item1.title.trim()
						.toLowerCase().charAt(0);
				s2Char = item2.title.trim()
						.toLowerCase().charAt(0);
				// A leading right-to-left mark is skipped and the following character is compared
				// instead.
				if (s1Char == '\u200F')
				{
					s1Char = item1.title.trim()
							.toLowerCase().charAt(1);
				}
				if (s2Char == '\u200F')
				{
					s2Char = item2.title.trim()
							.toLowerCase().charAt(1);
				}
			}
			catch (Exception exc)
			{
				ErrorReporter.report(exc);
			}
			// Only the first letter is compared, so "apple" and "axe" compare as equal.
			return s1Char - s2Char;
		}
	};

	@SuppressWarnings("rawtypes")
	public static Comparator<AppItem> mUsageComparator = new Comparator()
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareItems((AppItem)lhs, (AppItem)rhs);
		}
		
		public int compareItems(AppItem item1, AppItem item2)
		{
			// A higher launch count sorts first; item1 with 7 against item2 with 3 gives 3 - 7 =
			// -4.
			return item2.launchCount - item1.launchCount;
		}
	};
	
	/**
	 * Tag 0 makes a header and 1 a separator; any other value leaves both flags false.
	 */
	public AppItem(int tag)
	{
		switch (tag)
		{
			case 0:
			{
				this.header = true;
				break;
			}
			case 1:
			{
				this.separator = true;
				break;
			}
		}
	}
	
	public AppItem(int groupTextId, int priority, String iconUri)
	{
		Context context = AppContextHolder.getInstance().getContext();
		
		this.key = DeviceHelper.getEnglishString(groupTextId);
		this.packageName = key;
		// key and packageName hold the same value, while title is the string resolved through the
		// context.
		this.title = context.getString(groupTextId);
		this.installed = true;
		this.iconUri = iconUri;
		
		this.system = true;
		
		// Trick: Values of 200 or more are a priority, smaller ones a position.
		if (priority < 200)
		{
			// For example, 5 becomes position 5, while 250 becomes priority 250 and leaves
			// position at 0.
			this.position = priority;
		}
		else
		{
			this.priority = priority;
		}
		
		this.type = "category";
	}
	
        // Constructor used for ads item
        public AppItem(String title, String iconUri, String packageName)
        {
                this.packageName = packageName;
                this.title = title;
                this.iconUri = iconUri;
                this.ad = true;
                this.type = "category";
        }

	public AppItem(String packageName, String key, String title,
			boolean installed, int iconId)
	{
		this.key = key;
		this.packageName = packageName;
		this.title = title;
		this.installed = installed;
		// Builds a resource URI from the package and the numeric icon id.
		this.iconUri = "android.resource://" + packageName + "/" + iconId;
	}
	
	public AppItem(String packageName, String key, String title,
			boolean installed, String iconUri, boolean selectable)
	{
		this.key = key;
		this.packageName = packageName;
		this.title = title;
		this.installed = installed;
		this.iconUri = iconUri;
		this.selectable = selectable;
	}
	
	// Trick: Constructor used to create ads item
	public AppItem(boolean ad)
	{
		if (ad)
		{
			Context context = AppContextHolder.getInstance().getContext();
			this.system = true;
			// The ad gets fixed position 105, and its key equals its packageName.
			this.position = 105;
			this.packageName = context
				.getString(R.string.appAd);
			this.key=packageName;
		}
	}

	// Copy constructor
	public AppItem(AppItem srcItem)
	{
		// Only packageName, title and iconUri are copied; every flag and counter starts at its
		// default.
		this.packageName = srcItem.packageName;
		this.title = srcItem.title;
		this.iconUri = srcItem.iconUri;
	}
}
