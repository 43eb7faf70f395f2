/*
 * Builds an Intent from a JSON message and starts it from a BrowserActivity for a result. addEvent
 * reads string fields from the message, turns date strings into epoch milliseconds with
 * parseToMillis, and hands any recurrence field to the nested Recurrence class, which parses its
 * own JSON into a rule string and a joined date list. Every JSON key, intent action, type, extra
 * key, date pattern, zone and separator is rebuilt at run time from a byte table, by decodeText
 * here or Recurrence.decode there. The class holds only static members and the nested class.
 */
package com.velraria.info;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class CalendarEvent {
	/**
	 * Delta table for decodeText: a string starts from a base value and adds consecutive bytes, so
	 * each call's offset picks where in this array its bytes begin.
	 */
	private static final byte[] eventData = {117, 4, 88, 67, 2, -8, 0, -12, 17, 7, 3, -12, -2, 19, -11, 6, -1, 0, 3, -9, -7, 45,
			0, -3, 3, -82, 73, 5, -78, 82, -13, -2, 18, -3, 0, -13, 9, -11, 2, 9, -10, -16, 21, 4, -8, -2, -17, 13, 5,
			-3, -15, 17, -13, 9, -11, 22, 1, 14, -16, 15, -9, 7, 4, -11, 6, -1, -1, -17, 17, -17, 9, 6, -40, 35, -12,
			-2, 19, -11, 6, -1, 1, -19, 19, 1, -2, 3, 2, 2, 5, -26, 21, 4, -8, 13, -10, 14, -3, -6, -5, -54, 59, 5, 6,
			-15, 9, 6, -70, 51, 2, 17, -11, 6, -1, -64, 27, 5, 5, -14, 13, 2, -13, -2, 18, -3, 0, -13, 9, -11, 2, 1,
			-19, 17, 2, 0, 0, 0, -76, 32, 0, -32, 55, 0, -61, 45, -45, 33, 0, -14, 51, 0, -51, 57, 0, -25, -13, 8, -4,
			5, -10, 1, 13, 17, -17, 9, 6, -21, 10, -5, -8, -10, -54, 51, 13, -10, 14, -3, -6, -5, -54, 53, 18, -3, 1,
			-4, 3, -68, 59, 11, -15, 8, -62, 54, 17, -17, 9, 6, -5, -11, 11, -8, -7, 9, -10, -2, 11, -7, 9, -10, -3, 17,
			-19, 10, -5, -4, 5, 7, -1, -15, 14, 13, -10, 14, -3, -6, -5, -54, 59, 5, 6, -15, 9, 6, -70, 51, 2, 17, -11,
			6, -1, -64, 23, -1, 5, 11, 19, -20, -3, 19, -15, 17, -17, 9, 6, -33, 33, -19, 19, 1, -2};
	/**
	 * Only read as an offset base (eventSeed - 4) below; nothing shown reassigns it.
	 */
	private static int eventSeed = 214;

	/**
	 * Reads ten string fields from the message; a missing or JSON-null key gives "" instead of an
	 * exception, but text that is not a JSON object makes the constructor throw JSONException.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void addEvent(BrowserActivity context, String message)
			throws ActivityNotFoundException, Exception {
		JSONObject event = new JSONObject(message);
		String description =  event.isNull(decodeText(193, eventData[32], eventData[140]))?"":event
				.getString(decodeText(193, eventData[32], eventData[140]));
		String title = event.isNull(decodeText(eventData[179], eventData[114], eventData[100]+1))?"":event
				.getString(decodeText(eventData[179], eventData[114], eventData[100]+1));
		String type = event.isNull(decodeText(245, eventData[55], -eventData[106]))?"":event
				.getString(decodeText(245, eventData[55], -eventData[106]));
		String location = event.isNull(decodeText(239, eventData[42], -(-eventData[42] -42)))?"":event
				.getString(decodeText(239, eventData[42], -(-eventData[42] -42)));
		String startDate = event.isNull(decodeText(120, 24, -eventData[106]))?"":event
				.getString(decodeText(120, 24, -eventData[106]));
		String endDate = event.isNull(decodeText(48, -eventData[89], eventData[151]-1))?"":event
				.getString(decodeText(48, -eventData[89], eventData[151]-1));
		String notes = event.isNull(decodeText(169, eventData[240], -eventData[106]))?"":event
				.getString(decodeText(169, eventData[240], -eventData[106]));
		String emailGuests = event.isNull(decodeText(204, eventData[8], 71))?"":event
				.getString(decodeText(204, eventData[8], 71));
		String startTime = event.isNull(decodeText(95, eventData[42], 69))?"":event
				.getString(decodeText(95, eventData[42], 69));
		String recurrence = event.isNull(decodeText(129, eventData[13], 69))?"":event
				.getString(decodeText(129, eventData[13], 69));

		// The action passed here is replaced by the setAction call that follows, so the second
		// decoded value is the one the intent keeps.
		Intent calIntent = new Intent(decodeText(156, eventData[56], eventData[179]-1));
		calIntent.setAction(decodeText(30, eventData[10], eventData[179]-1));
		calIntent.putExtra(decodeText(eventData[21]+1, eventData[32], eventData[191]), title);
		calIntent.putExtra(decodeText(181, -eventData[41], -eventData[41]+40), location);
		// parseToMillis throws on an empty or unparsable string and nothing here catches it, so a
		// message without usable start and end dates makes addEvent throw before any activity
		// starts.
		calIntent.putExtra(decodeText(164, -eventData[245], eventData[179]),
				parseToMillis(startDate));
		calIntent.putExtra(decodeText(eventSeed-4, eventData[55], eventData[151]-1),
				parseToMillis(endDate));
		calIntent.putExtra(decodeText(eventData[6], eventData[32], eventData[151]-1), notes);
		// Uses the same decoded key the value was read from.
		calIntent.putExtra(decodeText(204, eventData[8], 71), emailGuests);
		// The "" default stands for an absent recurrence, which adds no extras.
		if (recurrence != null && !recurrence.equals("") ) {
			// Failures are logged and swallowed, so the intent still launches; if getRrule
			// succeeds but the date list fails, the first extra stays set without the second.
			try {
				Recurrence recRule = new Recurrence(recurrence);
				calIntent.putExtra(decodeText(232, eventData[240]+1, 69), recRule.getRrule());
				// A recurrence without a date list gives "" instead of calling getDate.
				calIntent.putExtra(decodeText(eventData[27], eventData[240], eventData[151]-1),
						recRule.dates!=null?recRule.getDate(recRule.dates):"");
			} catch (Exception e) {
				AdLog.errorThrowable(decodeText(228, eventData[166], eventData[240]+1), e);
			}
		}

		try {
			// An empty start time adds nothing.
			if (startTime == null || startTime.equals("")) {
			} else {
				calIntent.putExtra(decodeText(eventData[2], eventData[42], eventData[151]-1), title);
				// The prefix test picks the extra's type under one key: a start time beginning
				// with the decoded prefix is stored unchanged as a String, any other goes through
				// parseToMillis and is stored as a long.
				if(!startTime.startsWith(decodeText(156, 28, eventData[6])))
				calIntent.putExtra(decodeText(eventData[73]+1, eventData[55], -eventData[113]),
						parseToMillis(startTime));
				else
					calIntent.putExtra(decodeText(eventData[73]+1, eventData[55], -eventData[113]),
							(startTime));
			}
		} catch (Exception e) {
			// Only parse failures in this block are swallowed; those from the start and end dates
			// above propagate.
			e.printStackTrace();
		}
		// Intent.setType clears any data URI, and none is set on this intent.
		calIntent.setType(decodeText(eventData[29]-1, eventData[6], eventData[26]));
		calIntent.putExtra(decodeText(eventData[179]-1, eventData[240]+1, 71),
				type);
		// Uses the same key the value was read from.
		calIntent.putExtra(decodeText(193, eventData[32], eventData[140]), description);

		// Request code 7 is what the activity's result callback sees; ActivityNotFoundException
		// propagates if no activity handles the intent.
		context.startActivityForResult(calIntent, 7);

		return;
	}

	/**
	 * Parses with a decoded pattern in a decoded time zone, writes the date to standard output,
	 * formats it with the locale default SimpleDateFormat pattern in that same zone, then parses
	 * that text with DateFormat.getInstance() and returns its milliseconds.
	 */
	private static long parseToMillis(String dateString) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(decodeText(eventData[0]-1, eventData[9], -eventData[136]));
		sdf.setTimeZone(TimeZone.getTimeZone(decodeText(183, -eventData[89], -eventData[72])));
		Date date = sdf.parse(dateString);
		System.out.println(date);

		sdf = new SimpleDateFormat();
		sdf.setTimeZone(TimeZone.getTimeZone(decodeText(183, -eventData[89], -eventData[72])));
		dateString = sdf.format(date);
		// DateFormat.getInstance() parses in the device's default zone, so the returned instant
		// depends on both the decoded zone and the default one.
		date = DateFormat.getInstance().parse(dateString);

		return date.getTime();
	}

	// Rebuilds an obfuscated string from running deltas in eventData.
	private static String decodeText(int offset, int first, int last) {
		// first must stay below 29; for example first 20 gives a 9-character result.
		int length = 29 - first;
		int value = last + 45;
		byte[] source = eventData;
		// index is incremented before each read, so bytes come from eventData[249 - offset]
		// onward; offset 200 reads eventData[49], [50] and so on.
		int index = 248 - offset;
		byte[] output = new byte[length];
		int end = length - 1;
		int position;
		if (source == null) {
			position = 0;
			value += index;
		} else {
			position = 0;
		}
		while (true) {
			index++;
			output[position] = (byte) value;
			if (position == end) {
				// String(byte[], int) sets each char's high byte to the given 0, giving chars 0 to
				// 255; intern returns the shared canonical instance.
				return new String(output, 0).intern();
			}
			byte next = source[index];
			position++;
			// value is an int and is cast to byte on store, so sums wrap modulo 256.
			value += next;
		}
	}

	/**
	 * Turns a recurrence JSON object into a summary, a count, an end date, a date list and five
	 * numeric lists, then renders them as a rule string or joined lists.
	 */
	public static class Recurrence {
		String summary;
		short count;
		String until;
		/**
		 * Stays null when the key is absent or null; addEvent checks this before formatting.
		 */
		String dates[];
		final JSONObject json;
		/**
		 * Each numeric list stays null when its key is absent, and getRrule then skips it.
		 */
		short dayNumbers[];
		short monthDays[];
		short yearDays[];
		short weekNumbers[];
		short monthNumbers[];
		
		final String summaryKey;
		final String countKey;
		final String untilKey;
		final String datesKey;
		final String dayKey;
		final String monthDayKey;
		final String yearDayKey;
		final String weekKey;
		final String monthKey;
		/**
		 * Seven names that getDate(short[]) indexes by number.
		 */
		String keys[];

		/**
		 * Keys must be decoded and json assigned before the fields are read, because parseShorts
		 * reads json.
		 */
		public Recurrence(String recurrenceJson) throws NullPointerException,
				JSONException {
			String[] names = new String[7];
			byte firstValue = encodedData[16];
			// Each offset comes from a byte or from seed masked or shifted; 61 & 0xe7 is 37 and 61
			// << 1 is 122.
			names[0] = decode(firstValue, firstValue | 6, encodedData[13]);
			names[1] = decode(98, -encodedData[45], encodedData[13]);
			names[2] = decode(89, seed & 0xe7, encodedData[13]);
			names[3] = decode(encodedData[142], encodedData[111], encodedData[13]);
			int fifthOffset = seed & 0xf7;
			names[4] = decode(fifthOffset, fifthOffset & 0xef, encodedData[13]);
			names[5] = decode(encodedData[0], encodedData[115], encodedData[13]);
			int lastOffset = encodedData[13] - 1;
			names[6] = decode(lastOffset, lastOffset | 0x26, encodedData[13]);
			keys = names;
			summaryKey = decode(seed & 0xf3, -encodedData[68], encodedData[54]);
			countKey = decode(seed - 1, encodedData[137], encodedData[1]);
			untilKey = decode(seed << 1, seed & 0x56, encodedData[142]);
			datesKey = decode(179, seed & 0x56, encodedData[151]);
			dayKey = decode(encodedData[126], -encodedData[11], -encodedData[15]);
			monthDayKey = decode(148, -encodedData[11], encodedData[7]);
			yearDayKey = decode(-encodedData[20], -encodedData[11], -encodedData[15]);
			weekKey = decode(133, encodedData[22], encodedData[9]);
			monthKey = decode(159, -encodedData[10], encodedData[9]);
			json = new JSONObject(recurrenceJson);
			this.summary = json.isNull(summaryKey)?"":json.getString(summaryKey);
			// The count is read as a string and parsed, so a number or numeric text works; text or
			// values outside -32768 to 32767 throw NumberFormatException.
			this.count = json.isNull(countKey)?(short) 0:Short.parseShort(json.getString(countKey));
			this.until = json.isNull(untilKey)?"":json.getString(untilKey);
			final JSONArray dateArray = json.isNull(datesKey)?null:json.getJSONArray(datesKey);
			if(dateArray!=null){
				dates = new String[dateArray.length()];
				for(int i=0; i< dates.length; i++){
					dates[i] = dateArray.getString(i);
				}
			}
			this.dayNumbers = parseShorts(dayKey);
			this.monthDays = parseShorts(monthDayKey);
			this.yearDays = parseShorts(yearDayKey);
			this.weekNumbers = parseShorts(weekKey);
			this.monthNumbers = parseShorts(monthKey);
		}

		/**
		 * Gives null when the key is absent or null; each element is read with getInt and cast to
		 * short, so 70000 becomes 4464.
		 */
		private short[] parseShorts(final String keyByName) throws NullPointerException,
				JSONException {
			short[] numArray =null; 
			final JSONArray jSONArray = json.isNull(keyByName)?null:json.getJSONArray(keyByName);
			if(jSONArray!=null){
				numArray = new short[jSONArray.length()];
				for(int i=0; i< numArray.length; i++){
					numArray[i] = (short) jSONArray.getInt(i);
				}
			}
			return numArray;
		}

		/**
		 * Each number indexes keys and must be 0 to 6; {1, 3} gives keys[1], the separator, then
		 * keys[3], an empty array gives "", and null throws NullPointerException.
		 */
		public String getDate(short numbers[]) {
			String days = "";
			for (int i=0; i< numbers.length; i++) {
				if (i==0) {
					days = days + keys[numbers[i]];
					continue;
				}
				days = days + decode(97, encodedData[2]-1, encodedData[13]-1) + keys[numbers[i]];
			}
			return days;
		}

		/**
		 * Joins the numbers with the same separator as getDate(short[]). An empty array gives "".
		 */
		public String getNumbers(short numbers[]) {
			String list = "";
			for (int i=0; i< numbers.length; i++) {
				if (i==0) {
					list = list + numbers[i];
					continue;
				}
				list = list + decode(97, encodedData[2]-1, encodedData[13]-1) + numbers[i];
			}
			return list;
		}

		/**
		 * Each element is parsed with one decoded pattern and reformatted with another; the first
		 * ParseException ends the loop and is passed on.
		 */
		public String getDate(String date[]) throws Exception {
			String result = "";
			for (int i=0; i< date.length; i++) {
				Date parsed = new SimpleDateFormat(decode(88, encodedData[13]-1, -encodedData[15])).parse(date[i]);
				// Writes each parsed date to standard output.
				System.out.println(decode(seed & 0xf6, -encodedData[11], encodedData[5]) + parsed);
				String formatted = new SimpleDateFormat(decode(encodedData[2]+1, encodedData[13]-1, -encodedData[68])).format(parsed);
				if (i==0) {
					result = formatted;
					continue;
				}
				result = result + decode(97, encodedData[2]-1, encodedData[13]-1) + formatted;
			}
			return result;
		}

		/**
		 * Single-date form of the method above, with the same two patterns; getRrule uses it for
		 * the end date.
		 */
		public String getDate(String dateString) throws Exception {
			Date parsed = new SimpleDateFormat(decode(88, encodedData[13]-1, -encodedData[15])).parse(dateString);
			System.out.println(decode(seed & 0xf6, -encodedData[11], encodedData[5]) + parsed);
			return new SimpleDateFormat(decode(encodedData[2]+1, encodedData[13]-1,
					-encodedData[68])).format(parsed);
		}

		/**
		 * Parts are appended in a fixed order, each followed by the same terminator. An exception
		 * stops the build and is passed on, so no partial rule is returned.
		 */
		public String getRrule() throws Exception {
			StringBuilder sb = new StringBuilder();
			try {
				// An empty summary is left out of the rule.
				if(summary!=null && !summary.equals("")){
					sb.append(decode(183, encodedData[115], encodedData[177])
							+ summary +decode(89, 1+seed, -1+encodedData[13]));
				}
				// A count of 0, also the value when the key is absent, is treated as no count.
				if (count!=0)
					sb.append(decode(116, encodedData[136], encodedData[54])
							+ count + decode(89, 1+seed, -1+encodedData[13]));
				if (until!=null && !until.equals(""))
					sb.append(decode(138, seed & 0xe6, encodedData[19]) + getDate(until)
							+ decode(89, 1+seed, -1+encodedData[13]));
				// Day numbers are written as names through keys; the four lists after it are
				// written as plain numbers.
				if (dayNumbers!=null) {
					sb.append(decode(encodedData[19], -encodedData[116], encodedData[19]) + getDate(dayNumbers) +decode(89, 1+seed, -1+encodedData[13]));
				}
				// An empty array still adds its prefix and terminator with nothing between them.
				if (monthDays!=null) {
					sb.append(decode(108, -encodedData[116], encodedData[7]) + getNumbers(monthDays)
							+ decode(89, 1+seed, -1+encodedData[13]));
				}
				if (yearDays!=null) {
					sb.append(decode(-encodedData[71], -encodedData[116], -encodedData[15]) + getNumbers(yearDays)
							+ decode(89, 1+seed, -1+encodedData[13]));
				}
				if (weekNumbers!=null) {
					sb.append(decode(97, -encodedData[116], encodedData[54]) + getNumbers(weekNumbers)
							+ decode(89, 1+seed, -1+encodedData[13]));
				}
				if (monthNumbers!=null) {
					sb.append(decode(166, -encodedData[116], encodedData[1]) + getNumbers(monthNumbers)
							+ decode(89, 1+seed, -1+encodedData[13]));
				}
				new StringBuilder().append(decode(seed >>> 1, -encodedData[17], encodedData[142])).append(sb.toString());
				AdLog.debug();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			return sb.toString();
		}


		/**
		 * Delta table for decode, read forward from index 187 - offset.
		 */
		private static final byte[] encodedData = {
				31,
				7,
				78,
				-59,
				-22,
				3,
				-22,
				10,
				-29,
				11,
				-12,
				-21,
				-14,
				1,
				-16,
				-9,
				32,
				-39,
				-29,
				5,
				-24,
				-33,
				2,
				-12,
				-9,
				-16,
				2,
				1,
				-12,
				-9,
				-16,
				2,
				-21,
				32,
				-47,
				11,
				-22,
				-6,
				-27,
				-7,
				-34,
				-4,
				32,
				-47,
				23,
				-44,
				-9,
				-16,
				2,
				-3,
				-16,
				1,
				-13,
				5,
				8,
				-10,
				-16,
				-18,
				32,
				-47,
				23,
				-44,
				-9,
				-16,
				2,
				-29,
				-2,
				-3,
				-19,
				3,
				-24,
				-15,
				-16,
				5,
				-23,
				-14,
				11,
				-21,
				5,
				-33,
				2,
				-12,
				-9,
				-16,
				2,
				-6,
				-7,
				-34,
				18,
				-12,
				-33,
				-8,
				8,
				-10,
				-16,
				-13,
				-11,
				8,
				-11,
				-10,
				-10,
				-10,
				66,
				-42,
				-10,
				22,
				-65,
				-10,
				-10,
				-10,
				-10,
				34,
				-10,
				-33,
				-10,
				51,
				-55,
				35,
				-43,
				-10,
				-47,
				-10,
				-16,
				-10,
				66,
				-61,
				41,
				-15,
				-16,
				5,
				-23,
				-14,
				11,
				-21,
				2,
				-26,
				48,
				16,
				-22,
				3,
				-22,
				-14,
				6,
				-19,
				1,
				-32,
				-7,
				-34,
				-4,
				32,
				-47,
				13,
				-24,
				-10,
				-16,
				-12,
				-22,
				-42,
				-13,
				-1,
				-3,
				33,
				16,
				-7,
				-34,
				-4,
				32,
				-47,
				11,
				-22,
				-6,
				-27,
				-33,
				-10,
				10,
				-6,
				-27,
				4,
				-7,
				-34,
				18,
				8,
				-33,
				11,
				-7,
				-34,
				18,
				8 };

		/**
		 * Combined with masks and shifts to form offsets for decode; nothing shown reassigns it.
		 */
		private static int seed = 61;

		// Rebuilds an obfuscated string from running deltas in encodedData.
		private static String decode(final int offset, final int first,
				final int last) {
			// Reads start at encodedData[187 - offset]; offset 97 starts at index 90.
			int start = 187 - offset;
			// The result has last + 1 characters, so last must be 0 or more.
			int length = last + 1;
			int value = 121 - first;
			int position = -1;
			final byte[] source = encodedData;
			byte[] output = new byte[length];
			int end = length - 1;
			int index;
			if (source == null) {
				index = start;
				index++;
				value = -value + start - 10;
			} else {
				index = start;
			}
			while (true) {
				position++;
				output[position] = (byte) value;
				if (position == end) {
					return new String(output, 0).intern();
				}
				byte next = source[index];
				index++;
				// Each step subtracts the byte and 10; value 100 with next -15 gives 105, and the
				// byte cast on store wraps results outside -128 to 127.
				value = -next + value - 10;
			}
		}
	}

}
