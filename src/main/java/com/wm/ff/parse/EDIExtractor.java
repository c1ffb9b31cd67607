package com.wm.ff.parse;

/**
 * Takes the delimiters of EDI data from its envelope: an X12 interchange header (ISA),
 * or an EDIFACT service string advice (UNA) or interchange header (UNB).
 */
public class EDIExtractor
{
	/**
	 * The delimiters that the envelope at the start of the data gives, or null where it has none.
	 */
	public DelimiterParser extract(String head)
	{
		head = head.trim();
		if (head.startsWith("ISA") && (head.length() >= 106)) {
			// fixed length header: element separator after ISA, subelement separator and
			// segment terminator at its end
			return new DelimiterParser(head.charAt(105), head.charAt(3), head.charAt(104), -1, -1, false);
		}
		if (head.startsWith("UNA") && (head.length() >= 9)) {
			// UNA: component, element, decimal mark, release, reserved, segment terminator
			return new DelimiterParser(head.charAt(8), head.charAt(4), head.charAt(3), head.charAt(6), -1, false);
		}
		if (head.startsWith("UNB")) {
			return new DelimiterParser('\'', '+', ':', '?', -1, false);
		}
		return null;
	}
}
