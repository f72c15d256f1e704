/*
 * Holds settings for a day-range view: a style, a scope, a mode, a map of tags, and how many days
 * to show before and after. XStream serializes it under the alias shown. Setting the scope resets
 * both day counts, so custom counts must be set after the scope or they are overwritten.
 */
package fr.fenvavio.com.nds.configModels.zimbra;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;

@XStreamAlias("ZimbraNCModel")
public class ZimbraNCModel {
	public enum ZimbraStyle {
		classic
	};

	public enum ZimbraViewScope {
		automatic, day, week, custom
	};

	public enum ZimbraViewMode {
		automatic, sliding, constant
	};

	private ZimbraStyle style;
	private ZimbraViewScope scope = ZimbraViewScope.automatic;
	private ZimbraViewMode mode = ZimbraViewMode.sliding;
	private HashMap<String, ZimbraTagNCModel> tags = new HashMap<String, ZimbraTagNCModel>();
	/**
	 * These defaults of 1 and 6 differ from the 1 and 2 that setScope gives for the automatic
	 * scope, so a new object and one with automatic set explicitly show different ranges.
	 */
	private int numberOfDayBefore = 1;
	private int numberOfDayAfter = 6;

	public ZimbraNCModel() {
		// Default constructor
		style = ZimbraStyle.classic;
	}

	public ZimbraStyle getStyle() {
		return style;
	}

	public void setStyle(ZimbraStyle style) {
		this.style = style;
	}

	public ZimbraViewScope getScope() {
		return scope;
	}

	public void setScope(ZimbraViewScope scope) {
		this.scope = scope;
		// Week gives 1 day before and 7 after; every other scope, day and custom included, gives 1
		// and 2. A null scope is stored first and then makes the switch throw
		// NullPointerException.
		switch (scope) {
			case week:
				this.setNumberOfDayBefore(1);
				this.setNumberOfDayAfter(7);
			break;
			default:
				this.setNumberOfDayBefore(1);
				this.setNumberOfDayAfter(2);
			break;
		}
	}

	public ZimbraViewMode getMode() {
		return mode;
	}

	public void setMode(ZimbraViewMode mode) {
		this.mode = mode;
	}

	public HashMap<String, ZimbraTagNCModel> getTags() {
		return tags;
	}

	public void setTags(HashMap<String, ZimbraTagNCModel> tags) {
		this.tags = tags;
	}

	public int getNumberOfDayBefore() {
		return numberOfDayBefore;
	}

	public void setNumberOfDayBefore(int numberOfDayBefore) {
		this.numberOfDayBefore = numberOfDayBefore;
	}

	public int getNumberOfDayAfter() {
		return numberOfDayAfter;
	}

	public void setNumberOfDayAfter(int numberOfDayAfter) {
		this.numberOfDayAfter = numberOfDayAfter;
	}
}
