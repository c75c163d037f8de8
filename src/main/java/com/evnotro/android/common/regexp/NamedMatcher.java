package com.evnotro.android.common.regexp;

import java.util.Map;
import java.util.regex.Matcher;

/**
 * Matches a NamedPattern and looks its groups up by name.
 */
public class NamedMatcher {
	private final Matcher matcher;
	private final Map<String, Integer> groups;

	NamedMatcher(Matcher matcher, Map<String, Integer> groups) {
		this.matcher = matcher;
		this.groups = groups;
	}

	/**
	 * Finds the next match anywhere in the input.
	 */
	public boolean find() {
		return matcher.find();
	}

	/**
	 * Returns the text of the named group in the last match, or null when the group took no part
	 * in it. A name the pattern does not have throws IllegalArgumentException.
	 */
	public String group(String name) {
		Integer index = groups.get(name);
		if (index == null) {
			throw new IllegalArgumentException("No group named " + name);
		}
		return matcher.group(index);
	}
}
