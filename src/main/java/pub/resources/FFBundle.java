/*
 * Supplies the flat file services' exception messages, keyed by message number.
 */
package pub.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the exceptions that the flat file services throw.
 */
public class FFBundle extends ListResourceBundle {
	public FFBundle() {
	}

	/**
	 * Returns the contents of this ResourceBundle.
	 *
	 * @return the contents of this ResourceBundle.
	 **/
	public Object[][] getContents() {
		// The shared static array is returned itself, not a copy.
		return contents;
	}

	/**
	 * Keys are numbers written as strings, with gaps between them. {0} and {1} follow the
	 * java.text.MessageFormat pattern syntax and are filled in by the caller.
	 */
	static final Object[][] contents = {
		{"9" ,"ffData is required"},
		{"10" ,"ffData must be an InputStream, a byte[] or a String, not {0}"},
		{"11" ,"FF Schema {0} does not exist"},
		{"12" ,"keepResults can be false only when validate is true"},
		{"13" ,"Unsupported encoding: {0}"},
		{"15" ,"FF Dictionary {0} does not exist"},
		{"16" ,"ffSchema is required"},
		{"17" ,"Delimiters must differ: {0} is used twice"},
		{"18" ,"Delimiter {0} cannot be written in encoding {1}"},
		{"19" ,"maxErrors must be a whole number, not {0}"},
		{"24" ,"{0} is not an FF Dictionary"},
		{"25" ,"{0} is not an FF Schema"},
		{"26" ,"The XML holds no FFSchema"},
		{"27" ,"EntryType must be Record, Composite or Field"},
		{"28" ,"The XML holds no FFDictionary"},
		{"31" ,"FFDictionaryName and PackageName are required"},
		{"33" ,"Record {0} is not defined in FF Dictionary {1}"},
		{"34" ,"Composite {0} is not defined in FF Dictionary {1}"},
		{"35" ,"Field {0} is not defined in FF Dictionary {1}"},
		{"42" ,"name is required"},
		{"43" ,"Node {0} does not exist"},
		{"44" ,"{0} is neither an FF Schema nor an FF Dictionary"},
		{"45" ,"Package {0} does not exist"},
		{"46" ,"Package {0} is not enabled"},
		{"47" ,"Node {0} cannot be stored: {1}"},
		{"49" ,"{0} is not an FF Dictionary"}
	};
}
