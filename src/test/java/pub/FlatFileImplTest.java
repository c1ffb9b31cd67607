package pub;

import static org.junit.Assert.*;
import static pub.flatFile.FFTestSupport.*;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import org.junit.BeforeClass;
import org.junit.Test;

public class FlatFileImplTest
{
	static final String DATA = "HDR,1001,20261210\nITM,A-1,2,9.99:EUR\nITM,B-2,1,5.00:EUR\nHDR,1002,20261211\nITM,C-3,5,1.50:USD\n";

	@BeforeClass
	public static void schema() throws Exception
	{
		assertEquals("true", ValuesEmulator.get(saveSchema("test.ff:orders", exampleXML()), "saved"));
	}

	static IData parse(Object data, Object... options) throws Exception
	{
		IData pipeline = pipe(options);
		ValuesEmulator.put(pipeline, "ffData", data);
		ValuesEmulator.put(pipeline, "ffSchema", "test.ff:orders");
		flatFileImpl.convertToValues(pipeline);
		return pipeline;
	}

	@Test
	public void convertToValuesNamesRecordsAndNestsChildren() throws Exception
	{
		IData out = parse(DATA);
		assertEquals("1001", get(out, "ffValues/HDR/0/OrderNumber"));
		assertEquals("B-2", get(out, "ffValues/HDR/0/ITM/1/Sku"));
		assertEquals("USD", get(out, "ffValues/HDR/1/ITM/0/Price/Currency"));
	}

	@Test
	public void convertToStringWritesTheParsedValuesBack() throws Exception
	{
		IData out = parse(DATA);
		IData pipeline = pipe("ffValues", ValuesEmulator.get(out, "ffValues"), "ffSchema", "test.ff:orders");
		flatFileImpl.convertToString(pipeline);
		assertEquals(DATA, ValuesEmulator.get(pipeline, "string"));
	}
}
