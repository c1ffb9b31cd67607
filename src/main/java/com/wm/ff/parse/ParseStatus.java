package com.wm.ff.parse;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings and the state of one parse of flat file data: the delimiters in use, the
 * options of convertToValues and the errors found.
 */
public class ParseStatus
{
	protected IData formatInfo;
	protected boolean trueCRLF;
	protected int[] delimiters;
	protected boolean dynamicDelimiters;
	protected int releaseChar = -1;
	protected int quoteEscape = -1;
	protected boolean skipWhiteSpace = true;
	protected int trimOption;
	protected boolean iterate;
	protected boolean isNullable = true;
	protected boolean keepResults = true;
	protected boolean validation;
	protected boolean errorsInStruct;
	protected boolean errorsInArray;
	protected int errorMax = -1;
	protected boolean addRecordCount;
	protected boolean detailSyntaxErrors;
	protected boolean reportUnexpectedSegments = true;
	protected boolean reportErrorsAtStart;
	protected String encoding;
	protected int repeatFieldDelim = -1;
	protected List<IData> errors = new ArrayList<IData>();

	/**
	 * The pipeline's delimiters record; while it is set, delimiters are not taken from an EDI envelope.
	 */
	public void setFormatInfo(IData formatInfo) { this.formatInfo = formatInfo; }
	/** the record delimiter is "\r\n" */
	public void setTrueCRLF(boolean trueCRLF) { this.trueCRLF = trueCRLF; }
	/** record, field and subfield delimiters */
	public void setDelimiters(int[] delimiters) { this.delimiters = delimiters; }
	/** take the delimiters from the EDI envelope of the data */
	public void setDynamicDelimiters(boolean dynamic) { this.dynamicDelimiters = dynamic; }
	public void setReleaseChar(int releaseChar) { this.releaseChar = releaseChar; }
	public void setQuoteEscape(int quoteEscape) { this.quoteEscape = quoteEscape; }
	public void setSkipWhiteSpace(boolean skip) { this.skipWhiteSpace = skip; }
	/** 0 none, 1 left, 2 right, 3 both */
	public void setTrimOption(int trimOption) { this.trimOption = trimOption; }
	public void setIterate(boolean iterate) { this.iterate = iterate; }
	/** false: every defined field gets a value, empty ones "" */
	public void setIsNullable(boolean isNullable) { this.isNullable = isNullable; }
	public void setKeepResults(boolean keepResults) { this.keepResults = keepResults; }
	public void setValidation(boolean validation) { this.validation = validation; }
	/** errors go into the values of their record */
	public void setErrorsInStruct(boolean inStruct) { this.errorsInStruct = inStruct; }
	/** errors are returned by getErrorsAsIData */
	public void setErrorsInArray(boolean inArray) { this.errorsInArray = inArray; }
	/** the parse stops once this many errors are found; -1 for no limit */
	public void setErrorMax(int errorMax) { this.errorMax = errorMax; }
	public void setAddRecordCount(boolean add) { this.addRecordCount = add; }
	/** one error a field instead of one a record */
	public void setDetailSyntaxErrors(boolean detail) { this.detailSyntaxErrors = detail; }
	public void setReportUnexpectedSegments(boolean report) { this.reportUnexpectedSegments = report; }
	/** records before the first known record are errors instead of being skipped */
	public void setReportErrorsAtStart(boolean report) { this.reportErrorsAtStart = report; }
	public void setEncoding(String encoding) { this.encoding = encoding; }
	public void setRepeatFieldDelim(int delim) { this.repeatFieldDelim = delim; }

	public int[] getDelimiters() { return delimiters; }
	public int getReleaseChar() { return releaseChar; }
	public int getQuoteEscape() { return quoteEscape; }
	public int getRepeatFieldDelim() { return repeatFieldDelim; }

	/**
	 * The errors of the last parse step where they are asked for as an array, else null.
	 */
	public IData[] getErrorsAsIData()
	{
		return (errorsInArray && !errors.isEmpty()) ? errors.toArray(new IData[0]) : null;
	}

	public boolean hasErrors()
	{
		return !errors.isEmpty();
	}
}
