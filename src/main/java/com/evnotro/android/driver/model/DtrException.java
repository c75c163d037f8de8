package com.evnotro.android.driver.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import com.evnotro.android.common.DtrError;

import java.util.EnumSet;

/**
 * Exceptions are a local reference table for exception content.
 */
public class DtrException {
	/**
	 * values identify representations in table as encoded in the props field 
	 */
	public enum ExceptionProps {
		VALID_ORDER,
		VALID_ITEM,
		VALID_PU,
		VALID_DEL,
		VALID_RT,
		SIG_REQ,
	}
	/**
	 * values identify possible actions taken upon closure of order
	 */
	public enum OrderAction {
		UNAVAILABLE(""), CLOSE_ORDER("0"), CONVERT_TO_ROUNDTRIP("1"), CREATE_NEW_ATTEMPT("2");
			
		private final String value;
		private OrderAction(String code) {
			value=code;
		}
		
		/**
		 * Matching is case-insensitive; null or any unmatched value gives UNAVAILABLE rather than
		 * an error.
		 */
		public static OrderAction fromString(String entry) {
			if (entry == null) return UNAVAILABLE;
			for (OrderAction oa: OrderAction.values()) {
				if (entry.equalsIgnoreCase(oa.value)) {
					return oa;
				}
			}
			return UNAVAILABLE;
		}
	}
	
	public static EnumSet<ExceptionProps> defaultProps = EnumSet.noneOf(ExceptionProps.class); 


	public static Loader<Cursor> loaderForOrderExceptionCodes(Context context, RenderableOrder order) {
		EnumSet<ExceptionProps> props=getOrderActionProps(order, true);
		return loaderForExceptionCodes(context, order, props);
	}

	public static Loader<Cursor> loaderForItemExceptionCodes(Context context, RenderableOrder order) {
		EnumSet<ExceptionProps> props=getOrderActionProps(order, false);
		return loaderForExceptionCodes(context, order, props);
	}

	public static boolean hasItemExceptionCodes(Context context,
			Order order) {
		EnumSet<ExceptionProps> props=getOrderActionProps(order, false);
		return hasItemExceptionCodes(context, order.isTypeDI(), order.getComp(), props, order.getExceptionsProfile());
	}
	
	/**
	 * Builds the required-property mask: the order or item bit, plus at most one action bit.
	 * Pickup wins over delivery, and delivery over round trip. A null order gives an empty set,
	 * whose mask of 0 matches every row.
	 */
	private static EnumSet<ExceptionProps> getOrderActionProps(RenderableOrder order, boolean isOrder) {
		final EnumSet<ExceptionProps> props = EnumSet
				.noneOf(ExceptionProps.class);
		if (order != null) {
			if (isOrder) {
				props.add(ExceptionProps.VALID_ORDER);
			} else {
				props.add(ExceptionProps.VALID_ITEM);
			}
			if (order.isActionPickup()) {
				props.add(ExceptionProps.VALID_PU);
			} else {
				if (order.isActionDelivery()) {
					props.add(ExceptionProps.VALID_DEL);
				} else {
					if (order.isActionRoundTrip()) {
						props.add(ExceptionProps.VALID_RT);
					}
				}
			}
		}
		return props;
	}
	

	/**
	 * Compute the integer representation of the enum set.
	 * 
	 * @param set
	 *            the set of enum values.
	 * @return the encoded representation of the set.
	 */
	private static <E extends Enum<E>> Integer encode(EnumSet<E> set) {
		Integer ret = null;
		if (set == null) {
			ret = null;
		} else {
			int res = 0;
			for (Enum<E> entry : set) {
				res = res | (1 << entry.ordinal());
			}
			ret = res;
		}
		return ret;
	}

	/**
	 * Walks all 32 int bits; the loop ends when the shifted bit overflows to 0. Bit n maps back to
	 * the constant with ordinal n, so 10 decodes to {VALID_ITEM, VALID_DEL}.
	 */
	public static <E extends Enum<E>> EnumSet<E> decode(int encoded,
			Class<E> enumKlazz) {
		final SparseArray<E> ordinalMap = new SparseArray<E>();
		for (final E val : EnumSet.allOf(enumKlazz)) {
			ordinalMap.put(val.ordinal(), val);
		}
		EnumSet<E> ret = EnumSet.noneOf(enumKlazz);
		int ordinal = 0;
		for (int i = 1; i != 0; i = i << 1) {
			if ((i & encoded) != 0) {
				ret.add(ordinalMap.get(ordinal));
			}
			ordinal++;
		}
		return ret;
	}

	/**
	 * Returns the first projected column of the first match ordered by desc, or -1 when nothing
	 * matches.
	 */
	public static int getExceptionId(Context context, String comp,
			String exceptionCode) {
		int ret = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ORDERSContentProvider.EXCEPTION_CONTENT_URI,
					ORDERSContentProvider.exceptionColumns,
					"system_id=? AND comp=? AND code=?",
					new String[] { UserData.getCurrSysId(context), comp,
							exceptionCode },
					"desc ASC");

			if (cursor == null || cursor.getCount() < 1) {
				return ret;
			}

			cursor.moveToFirst();
			ret = cursor.getInt(0);
		} finally {
			if (cursor != null && (!cursor.isClosed())) {
				cursor.close();
			}
		}

		return ret;

	}

	/**
	 * replace a particular exception code definition as elsewhere stored in the
	 * database.
	 * 
	 * @param cp
	 *            database instance
	 * @param sysId
	 *            system id for which the def. is valid
	 * @param exceptId
	 *            unique database identifier for this entry
	 * @param comp
	 *            company id to which the exception applies.
	 * @param code
	 *            the identifying code of the exception
	 * @param desc
	 *            the textual displayable representation of the exception
	 * @param ordAct
	 *            The order action to take.
	 * @param exProps
	 *            The associated def. props.
	 * @return Long the identifying id.
	 */
	public static Long replaceException(ORDERSContentProvider cp,
			String sysId, String exceptId, String comp, String code,
			String desc, String ordAct, EnumSet<ExceptionProps> exProps) {
		// A null exProps stores null props, which the selection below treats as valid for every
		// mask.
		final Integer props = encode(exProps);
		final ContentValues updates = new ContentValues(7);
		updates.put("system_id", sysId);
		updates.put("exception_id", exceptId);
		updates.put("comp", comp);
		updates.put("code", code);
		updates.put("desc", desc);
		updates.put("ordact", ordAct);
		updates.put("props", props);
		return cp.replaceException(sysId, exceptId, updates);
	}

	
	/**
	 * See if there are exceptions matching the order and property mask
	 */
	private static boolean hasItemExceptionCodes(Context context, boolean isTypeDI, String comp, EnumSet<ExceptionProps> props, String profile) {
		boolean ret = false;
		Cursor cursor = null;
		try {
			cursor = exception_codes_byprop(context, isTypeDI, comp, props, profile);
			ret = cursor != null && cursor.getCount() > 0;
		} catch (Exception e) {
			DtrError.report_error("hasExceptionCodesByProp", e);
		} finally {
			if (cursor != null && (!cursor.isClosed())) {
				cursor.close();
			}
		}
		return ret;
	}


	/*
	 * generate a cursor of exceptions that matches the order and mask.
	 */
	private static Cursor exception_codes_byprop(Context context, boolean isTypeDI, String comp, EnumSet<ExceptionProps> props, String profile) {
		return context.getContentResolver().query(getQueryURI(profile), ORDERSContentProvider.exceptionColumns, getQuerySelection(isTypeDI, profile), getQuerySelectionArgs(context, comp, props, profile), "desc ASC");
	}
	
	// generate a cursor loader for the matching order and mask.
	private static Loader<Cursor> loaderForExceptionCodes(Context context, RenderableOrder order, EnumSet<ExceptionProps> props) {
		final String comp = order.getComp();
		final String profile = order.getExceptionsProfile();
		return new CursorLoader(context, getQueryURI(profile), ORDERSContentProvider.exceptionColumns, getQuerySelection(order.isTypeDI(), profile), getQuerySelectionArgs(context, comp, props, profile), "desc ASC");
	}

	/*
	 * Generate the URI depending on whether a profile is in use.
	 */
	private static Uri getQueryURI(String profile) {
		if (profile == null) { 
			return ORDERSContentProvider.EXCEPTION_CONTENT_URI;
		} else {
			return ORDERSContentProvider.EXCEPTIONS_WITH_PROFILE_CONTENT_URI;
		}
	}
	
	
	/*
	 * Generate the selection string depending on whether a profile is in use.
	 */
	private static String getQuerySelection(boolean isTypeDI, String profile) {
		// Non-DI orders only see exceptions that carry an order action.
		String ordAct = isTypeDI ? "" : " AND ordact IS NOT NULL";
		if (profile == null) {
			// A row matches when its props contain every bit of the mask. With mask 5, props 7
			// matches (7&5=5) but 3 does not (3&5=1). The CAST makes the right side an integer, so
			// the bound text compares numerically.
			return "system_id=? AND "
					+ "comp=? AND ("
					+ "props IS NULL OR "
					+ "props & ? = CAST(? AS INTEGER))" + ordAct;
		} else {
			// Column names are table-qualified because the profile query also exposes the profiles
			// table.
			return "exceptions.system_id=? AND "
					+ "exceptions.comp=? AND ("
					+ "exceptions.props IS NULL OR "
					+ "exceptions.props"
					+ " & ? =CAST(? AS INTEGER)) AND "
					+ "profiles.profile"
					+ "=?" + ordAct;
		}
	}

	
	/*
	 * Generate selection args appropriate to whether a profile is in use.
	 */
	private static String[] getQuerySelectionArgs(Context context, String comp, EnumSet<ExceptionProps> props, String profile) {
		final int propval = encode(props);
		final String proparg = String.valueOf(propval);
		if (profile == null) {
			return new String[] { UserData.getCurrSysId(context), comp, proparg, proparg };
		} else {
			return new String[] { UserData.getCurrSysId(context), comp, proparg, proparg, profile };
		}
	}

}
