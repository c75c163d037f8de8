/*
 * A MatchResult subtype that declares no members of its own.
 */
package com.evnotro.android.common.regexp;

import java.util.regex.MatchResult;

public interface NamedMatchResult extends MatchResult {

}
