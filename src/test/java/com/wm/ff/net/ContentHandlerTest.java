/*
 * Checks that startup registers a handler for the flat file content type and that the handler
 * feeds and answers a service. On input it passes the request stream on as ffdata and copies the
 * file polling transport details into the inputs. On output it writes ffreturn, followed by any
 * error info. Shutdown must then remove the handler. The test calls startup again at the end
 * because ContentManager keeps its handlers in a static map shared by every test in the same JVM.
 */
package com.wm.ff.net;

import static org.junit.Assert.*;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import wm.flatFile.admin;

public class ContentHandlerTest
{
	@Test
	public void theRegisteredHandlerGivesFfdataAndWritesFfreturn() throws Exception
	{
		// startup never reads its pipeline, so null is enough here.
		admin.startup(null);
		ContentHandler ch = ServerAPI.getContentHandler("application/x-wmflatfile");
		assertTrue(ch instanceof ContentHandler_FlatFile);

		Values polling = new Values();
		polling.put("filename", "/work/FilePolling.1.a.txt");
		polling.put("originalFilename", "/in/a.txt");
		polling.put("contenttype", "text/plain");
		IData transport = IDataFactory.create(new Object[][] {{"filePolling", polling}});
		InvokeState state = new InvokeState();
		// The lambda answers only the property "transport", returning an IData whose filePolling
		// values stand in for what a file polling listener would supply.
		state.setProtocolInfoIf(property -> "transport".equals(property) ? transport : null);
		InputStream request = new ByteArrayInputStream("HDR,1".getBytes("UTF-8"));
		Values in = ch.getInputValues(request, state);
		// The same stream object must come back as ffdata, not a copy of its bytes.
		assertSame(request, in.get("ffdata"));
		assertEquals("/work/FilePolling.1.a.txt", in.get("fileName"));
		assertEquals("/in/a.txt", in.get("originalFileName"));
		assertEquals("text/plain", in.get("Content-type"));
		// A fresh InvokeState has no protocol info, and then the inputs are expected to hold no
		// ffdata at all.
		assertFalse(ch.getInputValues(request, new InvokeState()).containsKey("ffdata"));

		Values error = new Values();
		error.put("$errorType", "com.wm.app.b2b.server.ServiceException");
		error.put("$error", "failed");
		in.put("ffreturn", new ByteArrayInputStream("out".getBytes("UTF-8")));
		in.put("$errorInfo", error);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		ch.putOutputValues(response, in, state);
		// Expected output is the ffreturn bytes, a newline, then the error type, ": " and the
		// error message.
		assertEquals("out\ncom.wm.app.b2b.server.ServiceException: failed", response.toString("UTF-8"));
		// Writing the response is expected to drop ffdata from the values it was given.
		assertFalse(in.containsKey("ffdata"));

		Values bytes = new Values();
		bytes.put("ffreturn", "raw".getBytes("UTF-8"));
		response.reset();
		// An ffreturn given as a byte array is written as is, and with no $errorInfo nothing
		// follows it.
		ch.putOutputValues(response, bytes, state);
		assertEquals("raw", response.toString("UTF-8"));

		admin.shutdown(null);
		assertNull(ServerAPI.getContentHandler("application/x-wmflatfile"));
		admin.startup(null);
	}
}
