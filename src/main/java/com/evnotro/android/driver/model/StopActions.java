/*
 * Turns stored overage and shortage setting codes into enums; each fromString compares the code
 * ignoring case and returns UNAVAILABLE for null or for any code it does not list.
 */
package com.evnotro.android.driver.model;

public class StopActions {
	public enum OverageAction {
		UNAVAILABLE(""),
		WARN("0"),
		ALLOW_SILENT("1"),
		FORBID("2");
		
		private String value;
		OverageAction(String value) {
			this.value = value;
		}
		public static OverageAction fromString(String value) {
			if (value != null)
				for (OverageAction act: OverageAction.values()) {
					if (value.equalsIgnoreCase(act.value))
						return act;
				}
			return UNAVAILABLE;
		}
	}
	
	public enum ShortageAction {
		UNAVAILABLE(""),
		WARN("0"),
		ALLOW_SILENT("1"),
		/**
		 * Codes differ between the two enums: "2" is FORBID for overage but REQ_EXCEPTION here,
		 * where FORBID moves to "3".
		 */
		REQ_EXCEPTION("2"),
		FORBID("3");
		
		private String value;
		ShortageAction(String value) {
			this.value = value;
		}
		public static ShortageAction fromString(String value) {
			if (value != null)
				for (ShortageAction act: ShortageAction.values()) {
					if (value.equalsIgnoreCase(act.value))
						return act;
				}
			return UNAVAILABLE;
		}
	}
}
