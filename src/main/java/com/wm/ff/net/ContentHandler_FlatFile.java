package com.wm.ff.net;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bridges flat-file listeners and services. The raw request stream goes into the pipeline under
 * "ffdata". A returned "ffreturn" stream or byte array is written back, followed by any error
 * text.
 */
public class ContentHandler_FlatFile implements ContentHandler
{
    private String contentType = "application/x-wmflatfile";

    /**
     * define the default constructor
     */
    public ContentHandler_FlatFile()
    {
        contentType = "application/x-wmflatfile";
    }

    /**
     * define another constructor with content type passed in
     */
    public ContentHandler_FlatFile(String contentType)
    {
        this.contentType = contentType;
    }

    /**
     * Get input values from input stream.
     *
     * @param is the raw input stream
     * @param state the invoke state data structure
     */
    public Values getInputValues(InputStream is,InvokeState state)
        throws IOException
    {
        IData data = IDataFactory.create();
        
        //get the listener transport details from here
        Object transport = null;
        Values filePolling = null;
        
        // Outside a listener call there is no protocol info. An empty pipeline is returned, and
        // the input stream is not passed on at all.
        if ( state.getProtocolInfoIf() == null) {
        	return Values.use(data);		        	
        }
        transport = state.getProtocolInfoIf().getProtocolProperty("transport");

        // A transport that is missing or not IData also gives an empty pipeline, dropping the
        // stream.
        if (!(transport instanceof IData)) {
        	return Values.use(data);
        }        	
        filePolling = (Values)ValuesEmulator.get((IData)transport,"filePolling");
        
        IData pipeline = IDataFactory.create();
        ValuesEmulator.put(pipeline, INPUT_KEY, is);
        
        // The file name keys are added only for file-polling transports; other transports get
        // "ffdata" alone.
        if (filePolling != null) {
        	ValuesEmulator.put(pipeline,"fileName", filePolling.getString("filename"));
        	ValuesEmulator.put(pipeline,"originalFileName", filePolling.getString("originalFilename"));
        	ValuesEmulator.put(pipeline,"Content-type", filePolling.getString("contenttype"));
        }
        
        return Values.use(pipeline);
    }

	/**
	 * Write output values to output stream.
	 *
	 * @param os the raw output stream
	 * @param out the out pipleline in Values format
	 * @param state the invoke state data structure
	 */
	public void putOutputValues(OutputStream os, Values out, InvokeState state)
		throws IOException
	{
		// remove ffdata input stream if user did not touch it.
		Object indata = out.get(INPUT_KEY);
		// Only the InputStream form is removed. If the service replaced "ffdata" with another
		// value, that value stays in the output.
		if (indata instanceof java.io.InputStream)
			out.remove(INPUT_KEY);
		    
		// stream out the ffreturned stream.
		final int READ_BUFFER_SIZE = 40000;
        Object outdata = out.get(OUTPUT_KEY);
        if (outdata != null)
        {   
	        // stream out returned ffreturned stream.
    	    if(outdata instanceof java.io.InputStream)
        	{
	            BufferedInputStream bis = new BufferedInputStream((InputStream)outdata,READ_BUFFER_SIZE);
    	        BufferedOutputStream bos = new BufferedOutputStream(os,READ_BUFFER_SIZE);
        	   	byte[] data = new byte[READ_BUFFER_SIZE];
	            // Reads until end of stream (-1). A zero-byte read just loops again.
	            for( ; ; )
    	        {
        	       	int bytesRead = bis.read(data,0,READ_BUFFER_SIZE);
            	    if( bytesRead >= 0 )
                	    bos.write(data, 0, bytesRead);
	               	else
    	               	break;
        	    }
            	// bos is never closed, so without this flush up to 40000 buffered bytes could stay
            	// unwritten. Only the returned source stream is closed; os stays open.
            	bos.flush();
            	bis.close();
	        }
	       	else if(outdata instanceof byte[])
            os.write((byte[])outdata);
        }	

		// show content not serialized in lieu of the exception
		Values errRec = (Values)out.get("$errorInfo");
		// Error text follows any "ffreturn" content and is separated from it by a newline.
		if(errRec != null)
		{	
		    os.write( "\n".getBytes("UTF8"));
			if (ContentHandler_FlatFile.returnStackTrace)
			{
                String trace = errRec.getNonEmptyString("$errorDump");
                if (trace != null)
                    os.write( trace.getBytes("UTF8"));
			}
			else
			{
                String type = errRec.getNonEmptyString("$errorType");
				if (type != null)
				{
                    os.write( type.getBytes("UTF8"));
                    os.write( ": ".getBytes("UTF8"));
                }

                // The localized message is preferred; "$error" is used only when it is absent or
                // empty.
                String err = errRec.getNonEmptyString("$localizedError");
                if (err == null)
                    err = errRec.getNonEmptyString("$error");

				if (err != null)
                    os.write( err.getBytes("UTF8"));
			}
		}
		// Flushes even when nothing was written.
		os.flush();
	}

    /**
     * Return default content type.
     *
     * @return the default content type string
     */
    public String getContentType()
    { 
        return this.contentType;
    }
    
    //~ Static attributes/initializers ---------------------------------------
    private static final String INPUT_KEY = "ffdata";
    private static final String OUTPUT_KEY = "ffreturn";

	/**
	 * Read once at class load. It is true only when the system property equals "true", ignoring
	 * case, so later changes have no effect.
	 */
	private static boolean returnStackTrace = Boolean.getBoolean("ff.contenthandler.stacktrace");
}
