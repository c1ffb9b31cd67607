package com.wm.ff.parse;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

/**
 * The delimiters of one conversion: those of the pipeline's <code>delimiters</code> record
 * (record, field, subfield, release, quotedRelease in the notation of <code>Util.getChar</code>;
 * a record delimiter may be "\r\n"), which win, or those of the schema.
 */
public class DelimiterHolder
{
	private int[] delimiters;
	private int releaseChar;
	private int quotedReleaseChar;
	private boolean crlf;
	private int repeatFieldDelimiter = -1;
	private IData formatInfo;

	private DelimiterHolder(DelimiterParser p, IData formatInfo)
	{
		this.delimiters = p.getDelimiters();
		this.releaseChar = p.getReleaseChar();
		this.quotedReleaseChar = p.getQuotedReleaseChar();
		this.crlf = p.useCRLF();
		this.formatInfo = formatInfo;
	}

	/**
	 * The delimiters of the pipeline for convertToValues, or null where it gives none.
	 */
	public static DelimiterHolder createDelimiterHolderCTV(IDataCursor cur)
	{
		IData record = (IData)IDataUtil.get(cur, "delimiters");
		return (record == null) ? null : new DelimiterHolder(fromRecord(record), record);
	}

	/**
	 * The delimiters of the pipeline for convertToString, else those of the schema where it
	 * has delimited records, else none.
	 */
	public static DelimiterHolder createDelimiterHolderCTS(IDataCursor cur, boolean delimiterParser,
		DocumentDefinition dd)
	{
		IData record = (IData)IDataUtil.get(cur, "delimiters");
		if (record != null) {
			return new DelimiterHolder(fromRecord(record), record);
		}
		if (delimiterParser) {
			return new DelimiterHolder((DelimiterParser)dd.getRecordParser(), null);
		}
		return new DelimiterHolder(new DelimiterParser(-1, -1, -1, -1, -1, false), null);
	}

	private static DelimiterParser fromRecord(IData record)
	{
		String rec = ValuesEmulator.getString(record, "record");
		boolean crlf = "\\r\\n".equals(rec) || "\r\n".equals(rec);
		return new DelimiterParser(crlf ? '\n' : Util.getChar(rec),
			Util.getChar(ValuesEmulator.getString(record, "field")),
			Util.getChar(ValuesEmulator.getString(record, "subfield")),
			Util.getChar(ValuesEmulator.getString(record, "release")),
			Util.getChar(ValuesEmulator.getString(record, "quotedRelease")), crlf);
	}

	/**
	 * The pipeline's delimiters record that these delimiters come from, or null.
	 */
	public IData getFormatInfo() { return formatInfo; }
	/** record, field and subfield delimiters */
	public int[] getDelimiters() { return delimiters; }
	public int getReleaseChar() { return releaseChar; }
	public int getQuotedReleaseChar() { return quotedReleaseChar; }
	public boolean useCRLF() { return crlf; }
	public int getRepeatFieldDelimiter() { return repeatFieldDelimiter; }

	public void set_repeatFieldDelimiter(int repeatFieldDelimiter)
	{
		this.repeatFieldDelimiter = repeatFieldDelimiter;
	}
}
