/*
 * Splits the text of one record into fields, repetitions and subfields, and escapes values for
 * writing. parseRecord reads its delimiters from the ParseStatus passed in, not from this object's
 * fields, so delimiters taken from an EDI envelope apply to it. releaseValue likewise takes its
 * delimiters from the DelimiterHolder it is given.
 */
package com.wm.ff.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Delimited records: the record, field and subfield delimiters, the release character and
 * the quoted release character of a schema (-1 where there is none). The record delimiter
 * may be "\r\n".
 */
public class DelimiterParser implements interfaces.RecordParser
{
	/**
	 * Each is a character code or -1; getDelimiters builds a new array on each call, so changing
	 * that array leaves this object as it is.
	 */
	private int record;
	private int field;
	private int subfield;
	private int release;
	private int quotedRelease;
	private boolean crlf;

	/**
	 * @param crlf the record delimiter is "\r\n" (record is then '\n')
	 */
	public DelimiterParser(int record, int field, int subfield, int release, int quotedRelease, boolean crlf)
	{
		this.record = record;
		this.field = field;
		this.subfield = subfield;
		this.release = release;
		this.quotedRelease = quotedRelease;
		this.crlf = crlf;
	}

	/** record, field and subfield delimiters */
	public int[] getDelimiters() { return new int[] {record, field, subfield}; }
	public int getReleaseChar() { return release; }
	public int getQuotedReleaseChar() { return quotedRelease; }
	public boolean useCRLF() { return crlf; }

	/**
	 * The result nests fields, then the repetitions of a field, then subfields. Example with field
	 * '+', subfield ':' and repeat '*': a:b*c+d gives [[[a, b], [c]], [[d]]], and empty text gives
	 * one field holding one empty subfield.
	 */
	public List<List<List<String>>> parseRecord(String text, ParseStatus status)
	{
		int[] delims = status.getDelimiters();
		int fieldDelim = delims[1];
		int subDelim = delims[2];
		int releaseChar = status.getReleaseChar();
		int quote = status.getQuoteEscape();
		int repeat = status.getRepeatFieldDelim();

		List<List<List<String>>> fields = new ArrayList<List<List<String>>>();
		List<List<String>> repeats = new ArrayList<List<String>>();
		List<String> subs = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				// Inside quotes, a doubled quote gives one quote character and delimiters are kept
				// as text.
				if ((c == quote) && (i + 1 < text.length()) && (text.charAt(i + 1) == quote)) {
					sb.append(text.charAt(++i));
				}
				else if (c == quote) {
					quoted = false;
				}
				else {
					sb.append(c);
				}
			}
			else if ((c == releaseChar) && (i + 1 < text.length())) {
				sb.append(text.charAt(++i));
			}
			else if (c == quote) {
				quoted = true;
			}
			else if ((c == fieldDelim) || (c == repeat) || (c == subDelim)) {
				subs.add(sb.toString());
				sb.setLength(0);
				if (c != subDelim) {
					repeats.add(subs);
					subs = new ArrayList<String>();
				}
				if (c == fieldDelim) {
					fields.add(repeats);
					repeats = new ArrayList<List<String>>();
				}
			}
			else {
				sb.append(c);
			}
		}
		// The open pieces are closed at the end, so a trailing delimiter leaves a final empty
		// entry.
		subs.add(sb.toString());
		repeats.add(subs);
		fields.add(repeats);
		return fields;
	}

	public String releaseValue(String value, DelimiterHolder holder)
	{
		int[] delims = holder.getDelimiters();
		int releaseChar = holder.getReleaseChar();
		int quote = holder.getQuotedReleaseChar();
		int repeat = holder.getRepeatFieldDelimiter();
		StringBuilder sb = new StringBuilder();
		boolean special = false;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A delimiter of -1 never matches, because a char is never negative.
			if ((c == delims[0]) || (c == delims[1]) || (c == delims[2]) || (c == repeat)
				|| (c == releaseChar) || (c == quote)) {
				special = true;
				if (releaseChar != -1) {
					sb.append((char)releaseChar);
				}
			}
			sb.append(c);
		}
		// With no release character but a quote set, a value holding any special character is
		// quoted whole, with inner quotes doubled: with quote " and field '+', a+b becomes "a+b".
		// With release '?' it becomes a?+b instead, and with neither set the value comes back
		// unchanged.
		if (special && (releaseChar == -1) && (quote != -1)) {
			String q = String.valueOf((char)quote);
			return q + value.replace(q, q + q) + q;
		}
		return sb.toString();
	}
}
