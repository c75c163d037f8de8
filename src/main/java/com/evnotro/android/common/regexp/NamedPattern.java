package com.evnotro.android.common.regexp;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A regular expression with named groups, written (?<name>...). Names may hold
 * any character but '>', '_' included. The names are taken out and the plain expression is
 * compiled by java.util.regex, keeping the group number of each name.
 */
public class NamedPattern {
	private final Pattern pattern;
	private final Map<String, Integer> groups;

	private NamedPattern(Pattern pattern, Map<String, Integer> groups) {
		this.pattern = pattern;
		this.groups = groups;
	}

	/**
	 * Capturing groups are counted left to right. Escaped characters, \Q...\E quotes and
	 * character classes are copied unread, and (? constructs other than names do not capture.
	 * Bad syntax throws PatternSyntaxException.
	 */
	public static NamedPattern compile(String regex) {
		StringBuilder out = new StringBuilder(regex.length());
		Map<String, Integer> groups = new HashMap<String, Integer>();
		int count = 0;
		int n = regex.length();
		int i = 0;
		while (i < n) {
			char c = regex.charAt(i);
			int next = i + 1;
			if (c == '\\') {
				if (regex.startsWith("\\Q", i)) {
					int end = regex.indexOf("\\E", i + 2);
					next = (end < 0) ? n : end + 2;
				} else {
					next = Math.min(i + 2, n);
				}
			} else if (c == '[') {
				// A ']' right after '[' or '[^' is a literal.
				if (next < n && regex.charAt(next) == '^') next++;
				if (next < n && regex.charAt(next) == ']') next++;
				while (next < n && regex.charAt(next) != ']') {
					next += (regex.charAt(next) == '\\') ? 2 : 1;
				}
				next = Math.min(next + 1, n);
			} else if (c == '(') {
				int nameStart = -1;
				if (regex.startsWith("(?<", i) && i + 3 < n
						&& regex.charAt(i + 3) != '=' && regex.charAt(i + 3) != '!') {
					nameStart = i + 3;
				}
				if (nameStart >= 0) {
					int nameEnd = regex.indexOf('>', nameStart);
					if (nameEnd < 0) {
						throw new PatternSyntaxException("Unclosed group name", regex, i);
					}
					count++;
					groups.put(regex.substring(nameStart, nameEnd), count);
					out.append('(');
					i = nameEnd + 1;
					continue;
				}
				if (!regex.startsWith("(?", i)) {
					count++;
				}
			}
			out.append(regex, i, next);
			i = next;
		}
		return new NamedPattern(Pattern.compile(out.toString()), groups);
	}

	public NamedMatcher matcher(CharSequence input) {
		return new NamedMatcher(pattern.matcher(input), groups);
	}
}
