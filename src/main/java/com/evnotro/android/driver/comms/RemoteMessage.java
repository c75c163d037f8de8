/*
 * Applies one streamed JSON sync update to the local content provider for a single system, working
 * through the top-level named sections in the order they appear. Order and stop records are copied
 * token by token into a JSON string while key, sequence, search and customer values are picked
 * out, then stored through Order.replaceOrder. Exception codes and profiles are parsed into flat
 * fields and replaced. Removal lists mark orders cancel-pending or delete rows. In full
 * (non-delta) mode, rows that existed before a section and were not returned by it are cancelled
 * or deleted afterwards. Every helper shares one JsonReader and the counters in ctx, so each
 * helper must consume exactly its own value before the outer loop reads the next section name.
 */
package com.evnotro.android.driver.comms;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Pair;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.common.TextTemplate.ROVar;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.model.DtrException;
import com.evnotro.android.driver.model.Loadscan;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.model.OrderSync;
import com.evnotro.android.driver.model.Profile;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Holds only static methods. The single JsonReader is passed down the call chain, so each helper
 * has to leave the reader just past the value it was given.
 */
public class RemoteMessage {

    /** Thrown when the update JSON is not in the expected form */
    public static class MalformedJsonException extends Exception {
        public MalformedJsonException(String message) {
            super(message);
        }
    }
    
    /** The general case for data update processing.
     * 
     * If delta is set, the orders listed are added or updated, others will be retained.
     * If delta is clear, only the orders listed will be retained,
     *    all others being marked for cancellation.
     *    
     * @param ctx 
     * 				The sync context of the system being updated; its counters
     * 				are updated with the number of new, changed and removed records.
     * 
     * @param inp 
     * 				The update json message.
     * 
     * @return the checkpoint given in the message, or null if there is none.
     */
	public static String updateFromJson(
			Context context, 
			boolean delta, 
			SyncAdapter.DtrSyncContext ctx, 
			Reader inp, 
			ORDERSContentProvider ocp
	) throws IOException
		,RemoteException, OperationApplicationException
		,MalformedJsonException, JSONException
	{

		// Built once per update and handed to every order and stop record, so that per-name
		// membership checks are set lookups. orderFromJson still scans JSON_KEY_FIELDS itself to
		// find a field's rank.
		final HashSet<String> key_fields = Util.makeSet(Order.JSON_KEY_FIELDS);
		final boolean isCops = ctx.sys.bo_type.equals("COPS");

		final int defaultType;
		final HashSet<String> order_search_fields;
		final HashSet<String> stop_search_fields;
		// The back-office type picks the record type and field sets. COPS orders use type 0 and
		// also get a stop search set; any other back-office type uses type 1 for orders and gets
		// no stop search set.
		if ( isCops ) {
			defaultType = 0;
			order_search_fields = Util.makeSet(Order.COPS_ORDER_SEARCH_FIELDS);
			order_search_fields.addAll(Util.makeSet(Order.COPS_ORDER_INTERESTING_FIELDS));
			stop_search_fields = Util.makeSet(Order.COPS_STOPS_SEARCH_FIELDS);
			stop_search_fields.addAll(Util.makeSet(Order.COPS_STOPS_INTERESTING_FIELDS));
		}
		else {
			defaultType = 1;
			order_search_fields = Util.makeSet(Order.STATIS_ORDER_SEARCH_FIELDS);
			order_search_fields.addAll(Util.makeSet(Order.COPS_ORDER_INTERESTING_FIELDS));
			stop_search_fields = null;
		}

		// The update is read as a stream rather than as a parsed tree, so each section is applied
		// in the order it appears in the message.
		JsonReader in = new JsonReader(inp);
		// Text form of the system id. It is used as a selection argument in the delete calls here
		// and is passed on to the model helpers.
		String sys_id = String.valueOf(ctx.sys.id);
		String checkpoint = null;

		in.beginObject();
		//reading outer object, each named section is handled in turn
		while ( true ) {
			JsonToken token = in.peek();
			if ( token == JsonToken.END_OBJECT ) {
				break;
			}

			String section = in.nextName();

			// Orders count as OD records (isOD true) and carry the record type chosen by the
			// back-office type above.
			if (section.equals("orders")) { 	        	
				ordersFromArray(context, ctx, ocp, delta, sys_id, true, defaultType, in, order_search_fields, key_fields);
			}
			else if (section.equals("removed_orders")) {
				// Removal lists count every listed id, because each id is marked cancel-pending
				// and counted unconditionally. For example, three ids add 3 to ctx.deletedOd
				// whether or not those orders exist locally.
				long deleted = orderRemovesFromArray(context, ocp, sys_id, defaultType, in);
				ctx.deletedOd += deleted;
			}
			else if (section.equals("stops")) {
				// Stops always use type 2 and count as DI records. The delta flag applies to them
				// just as it does to orders.
				ordersFromArray(context, ctx, ocp, delta, sys_id, false, 2, in, stop_search_fields, key_fields);
			}
			else if (section.equals("removed_stops")) {
				long deleted = orderRemovesFromArray(context, ocp, sys_id, 2, in);
				ctx.deletedDi += deleted;
			}
			else if (section.equals("exception_codes")) {
				// Exception codes and profiles change rows but add nothing to the ctx counters.
				exceptionsFromArray(ocp, delta, sys_id, in);
			}
			else if (section.equals("removed_exception_codes")) {
				exceptionRemovesFromArray(ocp, sys_id, in);
			}
			else if (section.equals("exception_profs")) {
				profilesFromArray(ocp, delta, sys_id, in);
			}
			else if (section.equals("removed_exception_profs")) {
				profileRemovesFromArray(ocp, sys_id, in);
			}
			else if (section.equals("checkpoint")) {
				// If the message carries several checkpoint entries, the last one read is the one
				// returned.
				checkpoint = in.nextString();
			}
			else {
				// An unrecognised section is skipped whole, including any nested content, so
				// parsing carries on with the next section.
				in.skipValue();
			}
		}

		return checkpoint;
	}

	/**
	 * Deletes each listed exception code for this system by its exception_id. The list must hold
	 * only strings; any other token throws at that point, and the ids already processed stay
	 * deleted.
	 */
	private static void exceptionRemovesFromArray(ORDERSContentProvider ocp, String sys_id, JsonReader in) throws IOException
            ,MalformedJsonException {
	    in.beginArray();
	    while ( true ) {
	        JsonToken token = in.peek();
	        if ( token == JsonToken.END_ARRAY ) {
	            break;
	        }
			if ( token != JsonToken.STRING ) {
                throw new MalformedJsonException("Malformed update json, id list containing token other than string");
			}
	        String s = in.nextString();
	        String[] ida = {sys_id, s};
	        ocp.delete_nosync(ORDERSContentProvider.EXCEPTION_CONTENT_URI, "system_id=? AND exception_id=?", ida);
	    }
	    in.endArray();
	}

	/**
	 * Same pattern as exceptionRemovesFromArray, but each listed profile is deleted by its
	 * profile_id.
	 */
	private static void profileRemovesFromArray(ORDERSContentProvider ocp, String sys_id, JsonReader in) throws IOException
            ,MalformedJsonException {
	    in.beginArray();
	    while ( true ) {
	        JsonToken token = in.peek();
	        if ( token == JsonToken.END_ARRAY ) {
	            break;
	        }
			if ( token != JsonToken.STRING ) {
                throw new MalformedJsonException("Malformed update json, id list containing token other than string");
			}
	        String s = in.nextString();
	        String[] ida = {sys_id, s};
	        ocp.delete_nosync(ORDERSContentProvider.PROFILE_CONTENT_URI, "system_id=? AND profile_id=?", ida);
	    }
	    in.endArray();
	}

	/**
	 * Unlike the exception and profile lists, listed order ids are not deleted. Each one is handed
	 * to OrderSync.markCancelPending together with the record type, and the method returns how
	 * many ids were listed.
	 */
	private static long orderRemovesFromArray(
			Context context,
			ORDERSContentProvider ocp,
			String sys_id,
			final int type,
			JsonReader in
	) throws IOException
        ,MalformedJsonException {
        long cancelled = 0;
	    in.beginArray();
	    while ( true ) {
	        JsonToken token = in.peek();
	        if ( token == JsonToken.END_ARRAY ) {
	            break;
	        }
			if ( token != JsonToken.STRING ) {
                throw new MalformedJsonException("Malformed update json, id list containing token other than string");
			}
	        String s = in.nextString();
	        OrderSync.markCancelPending(ocp, sys_id, type, s);
	        cancelled++;
	    }
	    in.endArray();
		return cancelled;
	}

	/**
	 * Matches any field name that contains one of the three markers anywhere, because the pattern
	 * is wrapped in .* on both sides; x_disi_seqc_y matches too.
	 */
	private static boolean isSequenceId(final String value) {
		return value.matches(".*(disi_seqc|opor_purq|opor_dlrq).*");
	}

	/**
	 * Only the exact name action_r counts. When it is a key field it forces the sequence to a
	 * fixed value.
	 */
	private static boolean isRoundtripAction(final String value) {
		return value.equals("action_r");
	}

	/**
	 * Reads one order or stop object and returns its stored row id, or null when no ranked key
	 * field was found and nothing was stored.
	 */
	private static Long orderFromJson(
			Context context,
			SyncAdapter.DtrSyncContext ctx,
			ORDERSContentProvider cp,
			String sys_id, boolean isOD,
			final int type,
			JsonReader in,
			HashSet<String> search_fields,
			HashSet<String> key_fields
	) throws IOException
		,MalformedJsonException, JSONException
	{
		String       keyval    = null;
		String       crittime  = null;
		String       sequence  = null;
		String       compNo    = null;
		String       customNo  = null;
		int          key_level = -1;
		// Each search value is followed by a tab; for example, the values A and 12 give A\t12\t.
		StringBuilder search_data = new StringBuilder(128);
		StringBuilder item_search_data = new StringBuilder(128);
		// Item search text starts with a tab, so every item number is enclosed by tabs; items 7
		// and 9 give \t7\t9\t.
		item_search_data.append('\t');

		StringWriter work = new StringWriter(512);
		// The copy is written in the same order the tokens are read, so the stored order data
		// mirrors the input record apart from number formatting.
		JsonWriter out = new JsonWriter(work);

		in.beginObject(); //read outer level
		out.beginObject();

		// Depth counter for the record. For example, with {"a":[{"b":1}]} the depth goes 1, 2 at
		// the array, 3 at the inner object, then back down to 2, 1 and 0, where the loop ends.
		int level = 1;
		while ( level > 0 ) {
			JsonToken token = in.peek();
			switch (token) {
				case NAME:
				{
					String name = in.nextName();
					out.name(name);
					// Only search and key fields are inspected here. For any other name, the value
					// is copied by the value cases below on the following iterations.
					boolean save_search = search_fields.contains(name);
					boolean keyfield    = key_fields.contains(name);

					if ( save_search || keyfield ) {
						String valn = null;
						// Only scalar values are taken here. If a search or key field holds an
						// array, object or boolean, valn stays null and that value is copied later
						// by the loop.
						token = in.peek();

						if ( token == JsonToken.STRING ) {
							valn = in.nextString();
							out.value(valn);
						}
						else if ( token == JsonToken.NUMBER ) {
							// Numbers are read as their source text and written as BigDecimal, so
							// digits and scale are kept; 1.50 is stored as 1.50, not 1.5.
							valn = in.nextString();
							out.value( new BigDecimal(valn) );
						}
						else if ( token == JsonToken.NULL ) {

							in.nextNull();
							//put empty strings rather than nulls for item numbers
							if ( name.equals("opli_item") || name.equals("dili_item") ) {
								valn = "";
								out.value(valn);
							}
							else {
								valn = null;
								out.nullValue();
							}
						}

						// A null value adds nothing to the general search text.
						if ( valn != null && save_search ) {
							search_data.append(valn);
							search_data.append('\t');
						}

						//item numbers are collected in their own search string
						if ( name.equals("opli_item") || name.equals("dili_item") ) {
							item_search_data.append(valn);
							item_search_data.append('\t');
						}

						// dili_cont is appended to the search text even when it is not in
						// search_fields.
						if ( name.equals("dili_cont") ) {
							search_data.append(valn);
							search_data.append('\t');
						}

						// Both names in each pair fill the same slot, at any nesting depth, so
						// whichever of the pair appears last in the record wins.
						if ( name.equals("disi_cono") || name.equals("opor_comp") ) {
							compNo = valn;
						}
						if ( name.equals("disi_cust5") || name.equals("opor_cust") ) {
							customNo = valn;
						}

						//key values are only taken from the top level of the record
						if ( level == 1 && valn != null && keyfield ) {			
							// record_id becomes the key passed to replaceOrder. Sequence ids and
							// action_r set the sequence instead. None of these three raise
							// key_level.
							if ( name.equals("record_id") ) {
								keyval = valn;
							}
							else if ( isSequenceId(name) ) {
								sequence = valn;
							}
							else if ( isRoundtripAction(name) ) {
								//roundtrip gets a fixed sequence value
								sequence = "zzzzzz";
							}
							else if ( type == 1 && name.equals("ADLStopCritical") ) {
								//ignored
							}
							else {
								//keep the value of the highest-ranked key field
								int pos;
								// Finds the field's rank by its position in JSON_KEY_FIELDS, and a
								// later position ranks higher. If fields at positions 2 and 4 both
								// appear, crittime ends as the position 4 value whichever comes
								// first. A repeat of the same field keeps the first value, because
								// the test is strict.
								for(pos=0; pos < Order.JSON_KEY_FIELDS.length; pos++) {
									if ( name.equals(Order.JSON_KEY_FIELDS[pos]) )
										break;
								}
								if ( pos > key_level ) {
									key_level   = pos;
									crittime = valn;
								}
							}	
						}
					}

					break;
				}

				// Nested arrays and objects only raise the depth, so key values inside them are
				// not used as keys. Their content is still copied unchanged.
				case BEGIN_ARRAY:
				{
					in.beginArray();
					out.beginArray();
					level++;
					break;
				}

				case END_ARRAY:
				{
					in.endArray();
					out.endArray();
					level--;
					break;
				}

				case BEGIN_OBJECT:
				{
					in.beginObject();
					out.beginObject();
					level++;
					break;
				}

				case END_OBJECT:
				{
					// The END_OBJECT that brings the depth to 0 is the record's own closing brace.
					// It ends the loop with the reader positioned at the next array element.
					in.endObject();
					out.endObject();
					level--;
					break;
				}

				case STRING:
				{
					String val = in.nextString();
					out.value(val);
					break;
				}

				case NUMBER:
				{
					String val = in.nextString();
					out.value(new BigDecimal(val));
					break;
				}

				case BOOLEAN:
				{
					boolean val = in.nextBoolean();
					out.value(val);
					break;
				}

				case NULL:
				{
					in.nextNull();
					out.nullValue();
					break;
				}

				// Input that ends inside a record throws, and the partly built copy is dropped.
				case END_DOCUMENT:
				{
					throw new MalformedJsonException("Malformed update json, hit EOF early");
				}

				default:
				{
					break;
				}
			}
		}

		//need to close the JSON to flush all the work
		out.flush();
		out.close();

		Long id;

		// A record whose only key fields are record_id, sequence ids or action_r never raises
		// key_level. It is therefore skipped, and its null id leaves any existing row in the
		// caller's unseen set.
		if (key_level < 0) {
			//no key field found, nothing is stored
			id = null;
		}
		else {

			String order_data = work.toString();
			// Orders keep the default N. Only stops (type 2) ask Loadscan for an action flag from
			// the copied data, and a Y there triggers item extraction after the record is stored.
			String stop_action = "N";
			if (type == 2) {
				stop_action = Loadscan.getActionD(order_data);
			}
			// company and customer number, joined by a colon
			String custno = compNo + ":" + customNo;

			Pair<Long,Boolean> ord = Order.replaceOrder(
					context,
					ctx,
					cp,
					sys_id,
					type,
					keyval,
					crittime,
					sequence,
					search_data.toString(),
					item_search_data.toString(),
					order_data,
					stop_action,
					custno
			);
			// replaceOrder returns the row id and whether the row was newly inserted. These choose
			// between the new and updated counters, for OD or DI according to isOD.
			id = ord.first;
			boolean is_new = ord.second;

			if (is_new) {
				if ( isOD )
					ctx.newOd++;
				else
					ctx.newDi++;
			} else {
				if ( isOD )
					ctx.updatedOd++;
				else
					ctx.updatedDi++;
			}

			if ( stop_action.equals("Y") ) {
				// Runs after replaceOrder so that the items can be tied to the stored row's id.
				Loadscan.getOrderItems( context, cp, sys_id, ord.first, order_data );
			}
		}

		return id;
	}

	/**
	 * Applies an array of order or stop records. In full mode it first loads the ids of existing
	 * rows of this type, drops each id a record maps to, and marks the rest cancel-pending once
	 * the array ends.
	 */
	private static void ordersFromArray(
			Context context,
			SyncAdapter.DtrSyncContext ctx,
			ORDERSContentProvider cp, 
			boolean delta, 
			String sys_id, 
			boolean isOD,
			final int type,
			JsonReader in,
			HashSet<String> search_fields,
			HashSet<String> key_fields
	) throws IOException
        ,MalformedJsonException, JSONException {
        // For example, existing ids {4,7,9} and records mapping to 4 and 9 leave {7}. That adds 1
        // to the deleted counter and marks row 7.
        Set<Long> unseen = null;
        if ( ! delta ) {
            //full update: orders not listed are cancelled afterwards
            unseen = OrderSync.getOrderIdSet(cp, sys_id, type);
        }

	    in.beginArray();
	    while ( true ) {
	        JsonToken token = in.peek();
	        if ( token == JsonToken.END_ARRAY ) {
	            break;
	        }

	        Long id = orderFromJson(context, ctx, cp, sys_id, isOD, type, in, search_fields, key_fields);
	        if ( unseen != null && id != null ) {
	            unseen.remove(id);
	        }
	    }
	    in.endArray();

        if ( unseen != null ) {
		    // The deleted counter is chosen by type here, whereas the new and updated counts in
		    // orderFromJson are chosen by isOD.
		    if ( type == 2 ) {
			    ctx.deletedDi += unseen.size();
		    } else {
			    ctx.deletedOd += unseen.size();
		    }

		    for (Long anUnseen : unseen) {
                // These are row ids taken from getOrderIdSet. The removal lists instead pass
                // system, type and the listed string id.
                OrderSync.markCancelPending(cp, anUnseen);
            }
        }
	}

	/**
	 * Same full/delta pattern as ordersFromArray, but unseen exception rows are deleted outright
	 * by row id instead of being marked, and nothing is counted.
	 */
	private static void exceptionsFromArray(ORDERSContentProvider cp, boolean delta, String sys_id, JsonReader in) throws IOException
        ,MalformedJsonException {
        Set<Long> unseen = null;
        if ( ! delta ) {
            //full update: exceptions not listed are deleted afterwards
            unseen = OrderSync.getExceptIdSet(cp, sys_id);
        }

	    in.beginArray();
	    while ( true ) {
	        JsonToken token = in.peek();
	        if ( token == JsonToken.END_ARRAY ) {
	            break;
	        }

	        Long id = exceptionFromJson(cp, sys_id, in);
	        if ( unseen != null ) {
	            unseen.remove(id);
	        }
	    }
	    in.endArray();

        if ( unseen != null ) {
            for (Long anUnseen : unseen) {
                String[] ids = {String.valueOf(anUnseen)};
                cp.delete_nosync(ORDERSContentProvider.EXCEPTION_CONTENT_URI, "_id = ?", ids);
            }
        }
	}

	/**
	 * Reads one exception-code object made of flat string and boolean fields. record_id, company,
	 * code and description are required. Each true boolean property field adds its flag to a copy
	 * of the default property set.
	 */
	private static Long exceptionFromJson(ORDERSContentProvider cp, String sys_id, JsonReader in) throws IOException
        ,MalformedJsonException {
        Long id;
        String recId = null;
        String comp = null;
        String code = null;
        String desc = null;
        String ordAct = null;

		ROVar exprop_valdel = new ROVar("dicoex_valdel");
		ROVar exprop_valpup = new ROVar("dicoex_valpup");
		ROVar exprop_valord = new ROVar("dicoex_valord");
		ROVar exprop_valitm = new ROVar("dicoex_valitm");
		ROVar exprop_valrnd = new ROVar("dicoex_valrnd");
		ROVar exprop_exsreq = new ROVar("dicoex_exsreq");
        boolean propsSeen = false;
        // Working on a copy means that adding flags never changes DtrException.defaultProps
        // itself.
        EnumSet<DtrException.ExceptionProps> exProps = EnumSet.copyOf(DtrException.defaultProps);
	    ROVar ordact_field = new ROVar("dicoex_ordact");
	    ROVar id_field = new ROVar("record_id");
	    ROVar comp_field = new ROVar("dicoex_compno");
	    ROVar code_field = new ROVar("dicoex_excpcd");
	    ROVar desc_field = new ROVar("dicoex_descrp");

	    in.beginObject();
	    int level = 1;
        while ( level > 0 ) {
            JsonToken token = in.peek();
            switch (token){
                case BEGIN_ARRAY:
                {
                    throw new MalformedJsonException("Malformed update json, hit unexpected token");
                }

                case END_ARRAY:
                {		
                    throw new MalformedJsonException("Malformed update json, hit unexpected token");
                }	

                case BEGIN_OBJECT:
                {
                    // A nested object is allowed only directly inside the record. It resets every
                    // collected value and the properties to their starting state.
                    if ( level != 1 ) {
                      throw new MalformedJsonException("Malformed update json, exception data too deep");
                    }
                    in.beginObject();
                    level++;
                    recId    = null;
                    comp     = null;
                    code     = null;
                    desc     = null;
                    ordAct   = null;
                    exProps  = EnumSet.copyOf(DtrException.defaultProps);
                    break;
                }

                case END_OBJECT:
                {
                    in.endObject();
                    level--;
                    break;
                }

                case STRING:
                {
                    throw new MalformedJsonException("Malformed update json, hit unexpected token");
                }

                case NUMBER:
                {
                    throw new MalformedJsonException("Malformed update json, hit unexpected token");
                }

                case NAME:
                {
                    String name = in.nextName();
                    // Names are matched only at the top level, against the first entry of each
                    // descriptor's fields array. A recognised name consumes its value here. Any
                    // other name leaves its value for the next iteration, where a string, number,
                    // boolean, null or array throws.
                    if ( level == 1 ) {
                        if ( name.equals(comp_field.fields[0]) ) {
                            comp = in.nextString();
                        }
                        else if ( name.equals (id_field.fields[0])) {
                            recId = in.nextString();
                        }
                        else if ( name.equals(code_field.fields[0]) ) {
                            code = in.nextString();
                        }
                        else if ( name.equals(desc_field.fields[0]) ) {
                            desc = in.nextString();
                        }
                        else if ( name.equals(ordact_field.fields[0]) ) {
                            ordAct = in.nextString();
                        }
                        else if ( name.equals(exprop_valdel.fields[0]) ) {
                         	propsSeen = true;
                       		// A false value still sets propsSeen. So a record with all six flags
                       		// false stores a copy of the default set rather than null.
                       		if ( in.nextBoolean() ) {
                          		exProps.add(DtrException.ExceptionProps.VALID_DEL);
                        	}
                        }
                        else if ( name.equals(exprop_valpup.fields[0]) ) {
                         	propsSeen = true;
                       		if ( in.nextBoolean() ) {
                          		exProps.add(DtrException.ExceptionProps.VALID_PU);
                        	}
                        }
                        else if ( name.equals(exprop_valrnd.fields[0]) ) {
                         	propsSeen = true;
                       		if ( in.nextBoolean() ) {
                          		exProps.add(DtrException.ExceptionProps.VALID_RT);
                        	}
                        }
                        else if ( name.equals(exprop_valord.fields[0]) ) {
                         	propsSeen = true;
                       		if ( in.nextBoolean() ) {
                          		exProps.add(DtrException.ExceptionProps.VALID_ORDER);
                        	}
                        }
                        else if ( name.equals(exprop_valitm.fields[0]) ) {
                         	propsSeen = true;
                       		if ( in.nextBoolean() ) {
                          		exProps.add(DtrException.ExceptionProps.VALID_ITEM);
                        	}
                        }
                        else if ( name.equals(exprop_exsreq.fields[0]) ) {
                         	propsSeen = true;
                       		if ( in.nextBoolean() ) {
                          		exProps.add(DtrException.ExceptionProps.SIG_REQ);
                        	}
                        }
                    }
                    break;
                }

                case BOOLEAN:
                {
                    throw new MalformedJsonException("Malformed update json, hit unexpected token");
                }

                case NULL:
                {
                    throw new MalformedJsonException("Malformed update json, hit unexpected token");
                }

                case END_DOCUMENT:
                {
                    throw new MalformedJsonException("Malformed update json, hit EOF early");
                }

                default:
                {
                    break;
                }
            }
        }
	    if ( ! propsSeen ) {
		    //no property fields given, leave the properties unset
		    exProps = null;
	    }

        // ordAct may be absent, but the other four values are required. A record lacking
        // dicoex_descrp is reported as R1/C1/X1/null, for example, and nothing is stored.
        if (recId != null && comp != null && code != null && desc != null) {
            id = DtrException.replaceException(cp, sys_id, recId, comp, code, desc, ordAct, exProps);	  	  
        }
        else {
            DtrError.report_error("Bad Exception - missing required value: " +
                    String.format(
                            "%s/%s/%s/%s", recId, comp, code, desc));
            id = null;
        }

        return id;
	}

	/**
	 * Mirrors exceptionsFromArray for profiles. In full mode it deletes, by row id, every existing
	 * profile of this system that no record in the array returned.
	 */
	private static void profilesFromArray(ORDERSContentProvider cp, boolean delta, String sys_id, JsonReader in) throws IOException
        ,MalformedJsonException {
        Set<Long> unseen = null;
        if ( ! delta ) {
            //full update: profiles not listed are deleted afterwards
            unseen = OrderSync.getProfileIdSet(cp, sys_id);
        }

	    in.beginArray();
	    while ( true ) {
	        JsonToken token = in.peek();
	        if ( token == JsonToken.END_ARRAY ) {
	            break;
	        }

	        Long id = profileFromJson(cp, sys_id, in);
	        if ( unseen != null ) {
	            unseen.remove(id);
	        }
	    }
	    in.endArray();

        if ( unseen != null ) {
            for (Long anUnseen : unseen) {
                String[] ids = {String.valueOf(anUnseen)};
                cp.delete_nosync(ORDERSContentProvider.PROFILE_CONTENT_URI, "_id = ?", ids);
            }
        }
	}

	/**
	 * Reads one profile object of four string fields, all of them required. Unlike exceptions
	 * there are no boolean fields here, so any boolean value throws.
	 */
	private static Long profileFromJson(ORDERSContentProvider cp, String sys_id, JsonReader in) throws IOException
        ,MalformedJsonException {
        Long id;
        String recId = null;
        String comp = null;
        String code = null;
        String profile = null;
	    ROVar id_field = new ROVar("record_id");
	    ROVar comp_field = new ROVar("omcoep_compno");
	    ROVar code_field = new ROVar("omcoep_excode");
	    ROVar profile_field = new ROVar("omcoep_prcode");

	    in.beginObject();
	    int level = 1;
        while ( level > 0 ) {
		JsonToken token = in.peek();
		switch (token){
		case BEGIN_ARRAY:
		{
			throw new MalformedJsonException("Malformed update json, hit unexpected token");
		}

		case END_ARRAY:
		{		
			throw new MalformedJsonException("Malformed update json, hit unexpected token");
		}	

		case BEGIN_OBJECT:
		{
			if ( level != 1 ) {
			  throw new MalformedJsonException("Malformed update json, profile data too deep");
			}
			in.beginObject();
			level++;
			recId = null;
			comp = null;
			code = null;
			profile = null;
			break;
		}

		case END_OBJECT:
		{
			in.endObject();
			level--;
			break;
		}

		case STRING:
		{
			throw new MalformedJsonException("Malformed update json, hit unexpected token");
		}

		case NUMBER:
		{
			throw new MalformedJsonException("Malformed update json, hit unexpected token");
		}

		case NAME:
		{
			String name = in.nextName();
			if ( level == 1 ) {
			    if ( name.equals(comp_field.fields[0]) ) {
				comp = in.nextString();
			    }
			    else if ( name.equals (id_field.fields[0])) {
			        recId = in.nextString();
			    }
			    else if ( name.equals(code_field.fields[0]) ) {
				code = in.nextString();
			    }
			    else if ( name.equals(profile_field.fields[0]) ) {
				profile = in.nextString();
			    }
			}
			break;
		}

		case BOOLEAN:
		{
			throw new MalformedJsonException("Malformed update json, hit unexpected token");
		}

		case NULL:
		{
			throw new MalformedJsonException("Malformed update json, hit unexpected token");
		}

		case END_DOCUMENT:
		{
			throw new MalformedJsonException("Malformed update json, hit EOF early");
		}

		default:
		{
			break;
		}
		}
	}

	// Stored through Profile.replaceProfile only when all four values are present; otherwise the
	// missing values are reported and the method returns null.
	if (recId != null && comp != null && code != null && profile != null) {
	    id = Profile.replaceProfile(cp, sys_id, recId, comp, code, profile);	  	  
	} else {
	    DtrError.report_error("Bad Profile - missing required value: " +
		String.format(
			"%s/%s/%s/%s", recId, comp, code, profile));
	    id = null;
	}

	return id;
    }

}
