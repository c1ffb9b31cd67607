package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.ff.parse.Config;
import com.wm.ff.parse.Converter;
import com.wm.ff.parse.DelimiterHolder;
import com.wm.ff.parse.DelimiterParser;
import com.wm.ff.parse.DocumentDefinition;
import com.wm.ff.parse.EDIExtractor;
import com.wm.ff.parse.NodeUsage;
import com.wm.ff.parse.NodeUtil;
import com.wm.ff.parse.ParseStatus;
import com.wm.ff.parse.Parser;
import com.wm.ff.parse.Util;
import com.wm.ff.parse.interfaces;
import com.wm.ff.parse.io.FFDataSink;
import com.wm.ff.parse.io.FFFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Vector;

import pub.resources.FFBundle;

public final class flatFileImpl
{
  static final flatFileImpl _instance = new flatFileImpl();
  
  static flatFileImpl _newInstance()
  {
    return new flatFileImpl(); 
  }
  
  static flatFileImpl _cast(Object o)
  {
    return (flatFileImpl)o;
  }

  
  /**
   *  Gets the delimiter holder and assign the delimiters to the parse status object.
   * 
   * @param cur
   * @param parseStatus
   * @throws ServiceException.
   */
  private static final void getDelimiters(IDataCursor cur, ParseStatus parseStatus) throws ServiceException {
      // A null holder leaves the parser's own delimiters untouched. Otherwise the pipeline's
      // delimiters are applied and dynamic delimiters are switched off.
      DelimiterHolder holder = DelimiterHolder.createDelimiterHolderCTV(cur);
	  if (holder != null) {
		  parseStatus.setFormatInfo(holder.getFormatInfo());
		  parseStatus.setTrueCRLF(holder.useCRLF());
		  parseStatus.setDelimiters(holder.getDelimiters());
		  parseStatus.setDynamicDelimiters(false);
		  parseStatus.setReleaseChar(holder.getReleaseChar());
		  parseStatus.setQuoteEscape(holder.getQuotedReleaseChar());
	  }
  }
    
	/**
	 * Returns the supported encodings.
	 * 
	 * @throws ServiceException
	 */
	public static final void getSupportedEncodings(IData pipeline) throws ServiceException {
		String[] encodings = FFFactory.getEncodings();
		ValuesEmulator.put(pipeline, "encodings", encodings);
	}    
	    
  /**
   * Parses flat file data into <code>IData</code> values using a registered schema.
   * 
   * Pipeline input:<br/>
   * <ol>
   * <li/><b>ffData</b> - data to parse; an <code>InputStream</code>, a byte[] or a String.
   * <li/><b>ffSchema</b> - name of the registered document definition.
   * <li/><b>encoding</b> - text encoding. Default - "UTF-8"
   * <li/><b>maxErrors</b> - maximum number of errors.
   * <li/><b>RepeatingField_separator</b> - delimiter for repeating fields; the first character is used.
   * <li/><b>iterate</b> - "true" parses one step per call; call again with <code>ffIterator</code>
   * until it is no longer returned. Default - "false"
   * <li/><b>createIfNull</b> - Default - "false"
   * <li/><b>skipWhiteSpace</b> - Default - "true"
   * <li/><b>keepResults</b> - "false" does not keep the parsed values. Requires validate to be "true",
   * otherwise an exception is thrown. Default - "true"
   * <li/><b>validate</b> - "true" validates the data and returns <code>isValid</code>. Default - "false"
   * <li/><b>returnErrors</b> - "asArray", "inResults" or "both".
   * <li/><b>addRecordCount</b>, <b>detailedErrors</b>, <b>reportUnexpectedSegments</b> - flags,
   * also accepted inside <b>flags</b>.
   * <li/><b>flags</b> - may also contain <b>skipToFirstRecord</b>, <b>trimWhitespace</b>
   * ("left", "right", "both") and <b>resultAsArray</b>.
   * <li/><b>ffIterator</b> - iterator returned by a previous call when iterate is "true".
   * </ol>
   * 
   * Pipeline output:<br/>
   * <ol>
   * <li/><b>ffValues</b> - extracted values.
   * <li/><b>ffIterator</b> - included if iterate is true and parsing is not done.
   * <li/><b>errors</b> - errors found during the parse, if any.
   * <li/><b>isValid</b> - "true" or "false" if validate is true.
   * </ol>
   * 
   * @param pipeline input/output
   * @throws Exception
   */
   public static final void convertToValues(IData pipeline) throws Exception
   {
        // pipeline
        IDataCursor cur = pipeline.getCursor();
        // Declared outside the try so the UnsupportedEncodingException handler can name the
        // encoding that failed.
        String encoding = "UTF-8";
        try
        { 
          InputStream inStream = null;
          
          // INPUT options
          boolean useIterator = false;
          boolean createIfNull = false;
          boolean skipWhiteSpace = true;
          boolean keepResults = true;
          boolean validate = false;
          boolean errorsInValues = false;
          boolean errorsInArray = false;
          boolean addRecordCount = false;
          boolean detailedErrors = false;
          boolean reportUnexpectedSegments = true;
          boolean skipToFirstRecord = true;
          int trimOption = 0;
          
          // OUTPUT values
          // ffValues
          // ffIterator (optional)
          // errors (optional)
          
          DocumentDefinition docDef = null;
          int maxErrors = -1;
          boolean returnResultArray = false;
          int repeatFieldDelim = -1;
          
          // retrieve the input ffData and determine its type - byte[], string, InputStream etc
          Object edidata=null;
          Parser parseStatus = null;
          if (cur.first("ffData"))
          {
            edidata = cur.getValue();
          }    
          if (edidata==null)
          {
            // Missing or null ffData fails before any option is read, even when continuing an
            // iterator.
            throw new ServiceException(FFBundle.class,"9","","");
          }

          // get the encoding type
          
          if (cur.first("encoding"))
          {
            encoding = (String)cur.getValue();
          }
          else
          {
        	  encoding = "UTF-8";
          }
          
          // instantiate the input stream based on the ffData input type.
          if (edidata instanceof InputStream)
          {
            inStream = (InputStream)edidata;          
          }
          else if (edidata instanceof byte[])
          {
            inStream = new ByteArrayInputStream((byte[])edidata);
          }
          else if (edidata instanceof String)
          {         
            inStream = FFFactory.getInputStream((String)edidata, encoding);
          }
          // otherwise the input type is unknown
          else
          {
            throw new ServiceException(FFBundle.class,"10","",edidata.getClass().getName());
          }
          
          // get the maximum errors to reach before parse is aborted.
          if (cur.first("maxErrors"))
          {
            // A non-numeric value fails and reports the offending text. When the key is absent, -1
            // is passed to setErrorMax.
            String tmp = (String)cur.getValue();
            try
            {
              maxErrors = Integer.parseInt(tmp);
            }
            catch (NumberFormatException e)
            {
              throw new ServiceException(FFBundle.class,"19","",tmp);                 
            }
          }
          
          //get the delimiter to be used for parsing repeating fields (e.g. <#>)
          if (cur.first("RepeatingField_separator"))
          {
            String tmp = (String)cur.getValue();
            // Only the first character counts, e.g. "<#>" gives '<'. An empty string leaves -1,
            // the same as when the key is absent.
            repeatFieldDelim = (tmp.length() > 0) ? tmp.charAt(0) : -1; // get the first char
          }
                    
          // get parse template
          String schemaName=null;
          if (cur.first("ffSchema"))
          {
            schemaName = (String)cur.getValue();
            docDef = NodeUtil.getDocument(schemaName);
          }
          // A missing ffSchema and an unknown name both end here; for a missing key the message
          // gets a null name.
          if (docDef==null)
          {
            throw new ServiceException(FFBundle.class,"11","",schemaName);
          }
          // INPUT flags
          if (cur.first("iterate"))
          {
            String tmp = (String)cur.getValue();
            if ("true".equalsIgnoreCase(tmp)) useIterator=true;
          }
          if (cur.first("createIfNull"))
          {
            String tmp = (String)cur.getValue();
            if ("true".equalsIgnoreCase(tmp)) createIfNull=true;
          }
          if (cur.first("skipWhiteSpace"))
          {
            String tmp = (String)cur.getValue();
            if ("false".equalsIgnoreCase(tmp)) skipWhiteSpace=false;
          }
          if (cur.first("keepResults"))
          {
            String tmp = (String)cur.getValue();
            if ("false".equalsIgnoreCase(tmp)) keepResults=false;
          }          
          if (cur.first("validate"))
          {
            String tmp = (String)cur.getValue();
            if ("true".equalsIgnoreCase(tmp))
            {
              validate=true;
              errorsInValues=true;
            }              
          }      
          // This is read after validate, so an explicit returnErrors overrides the errorsInValues
          // default that validate switched on. An unrecognised value keeps whatever validate set.
          if (cur.first("returnErrors"))
          {
            String tmp = (String)cur.getValue();
            if ("asArray".equalsIgnoreCase(tmp))
            {
              errorsInValues=false;
              errorsInArray=true;
            }
            else if ("inResults".equalsIgnoreCase(tmp))
            {
              errorsInValues=true;
              errorsInArray=false;
            }
            else if ("both".equalsIgnoreCase(tmp))
            {
              errorsInValues=true;
              errorsInArray=true;
            }
          }
          if (cur.first("addRecordCount"))
          {
            String tmp = (String)cur.getValue();
            if ("true".equalsIgnoreCase(tmp))
            {
              addRecordCount=true;
            }              
          }
          if (cur.first("detailedErrors"))
          {
            String tmp = (String)cur.getValue();
            if ("true".equalsIgnoreCase(tmp))
            {
              detailedErrors=true;
            }              
          }
          if (cur.first("reportUnexpectedSegments"))
          {
            String tmp = (String)cur.getValue();
            if ("false".equalsIgnoreCase(tmp))
            {
              reportUnexpectedSegments=false;
            }              
          }                    
          // Values inside flags can only switch addRecordCount and detailedErrors on and
          // reportUnexpectedSegments off. They never undo a top-level setting.
          if (cur.first("flags"))
          {
            IData flags = (IData)cur.getValue();
            IDataCursor fCur = flags.getCursor();
            if (fCur.first("addRecordCount"))
            {
              String tmp = (String)fCur.getValue();
              if ("true".equalsIgnoreCase(tmp))
              {
                addRecordCount=true;
              }              
            }
            if (fCur.first("detailedErrors"))
            {
              String tmp = (String)fCur.getValue();
              if ("true".equalsIgnoreCase(tmp))
              {
                detailedErrors=true;
              }              
            }
            if (fCur.first("reportUnexpectedSegments"))
            {
              String tmp = (String)fCur.getValue();
              if ("false".equalsIgnoreCase(tmp))
              {
                reportUnexpectedSegments=false;
              }              
            }
            if (fCur.first("skipToFirstRecord"))
            {
              String tmp = (String)fCur.getValue();
              if ("false".equalsIgnoreCase(tmp))
              {
                skipToFirstRecord=false;
              }              
            }
            if (fCur.first("trimWhitespace"))
            {
              String trimString = (String)fCur.getValue();  
              // This is matched case-sensitively, unlike the other flags. Any value other than
              // left, right or both leaves trimOption at 0.
              if ("left".equals(trimString))
              {
                trimOption = 1;
              }
              else if ("right".equals(trimString))
              {
                trimOption = 2;
              }
              else if ("both".equals(trimString))
              {
                trimOption = 3;
              } 
            } 
            if (fCur.first("resultAsArray"))
            {
              String tmp = (String)fCur.getValue();
              if ("true".equalsIgnoreCase(tmp))
              {
                returnResultArray=true;
              }            
            }
            fCur.destroy();
          }   
          
          // if the data is not going to be validated, and the data is
          // not going to be retained (after parsing) then nothing
          // can be done.

          if (!validate && !keepResults)
          {
            throw new ServiceException(FFBundle.class,"12","","");
          } 
          
          // continue with an existing iterator, if one was passed in
          if (useIterator)
          {          
            // With iterate true but no ffIterator present, this is the first step and a new parser
            // is created below.
            if (cur.first("ffIterator"))
            {
              parseStatus = (Parser)cur.getValue();
            }              
          }            

          // input is binary if the schema is EDI with a BIN record
          // and the encoding is one of the WM_JAVA-ISO8859 encodings
          boolean isBinaryData = false;
          boolean isEDI = (docDef.getDelimiterExtractorContainer() instanceof EDIExtractor);
          // Binary input needs all three conditions: an EDI extractor, a record named BIN, and an
          // encoding whose name starts with WM_JAVA-ISO8859. Any other combination is parsed as
          // text.
          if (isEDI && docDef.getAllRecords().containsKey("BIN") && 
             (encoding!=null) && (encoding.startsWith("WM_JAVA-ISO8859"))) 
          {
            isBinaryData = true;
          }
          
          // NEW PARSE OPERATION
          if (parseStatus == null) 
          {
            // A parser is created only when no iterator was passed in. A continued iterator keeps
            // the stream and schema it started with, yet ffData and ffSchema must still be present
            // and resolvable because they were checked above.
            parseStatus = new Parser(inStream, encoding, docDef, isBinaryData);      
          }                  
          
          // initialize NEW(and existing, since fields such as validation might have changed) ParseStatus object
          getDelimiters(cur, parseStatus);
          parseStatus.setSkipWhiteSpace(skipWhiteSpace);
          parseStatus.setTrimOption(trimOption);
          parseStatus.setIterate(useIterator);
          // The parser option is the inverse of createIfNull.
          parseStatus.setIsNullable(!createIfNull);
          parseStatus.setKeepResults(keepResults);
          parseStatus.setValidation(validate);
          parseStatus.setErrorsInStruct(errorsInValues);
          parseStatus.setErrorsInArray(errorsInArray);
          parseStatus.setErrorMax(maxErrors);
          parseStatus.setAddRecordCount(addRecordCount);
          parseStatus.setDetailSyntaxErrors(detailedErrors);
          parseStatus.setReportUnexpectedSegments(reportUnexpectedSegments);
          // This is the inverse of skipToFirstRecord, so the default of true passes false here.
          parseStatus.setReportErrorsAtStart(!skipToFirstRecord);
          parseStatus.setEncoding(encoding);
          parseStatus.setRepeatFieldDelim(repeatFieldDelim);
          
          // Delimiters may come from the pipeline or from the parser itself. They are checked
          // against the encoding only when some exist.
          int[] delimiters = parseStatus.getDelimiters();
          if (delimiters!=null)
          {
            Util.validateDelimiters(delimiters, encoding);
          }

          // Now parse the defined number of instances (Records) based on the iterate flag
          IData results = parseStatus.parseDocument();
          
          // make IData for ACTUAL record(s) values
          if (cur.first("ffValues"))
          {
            cur.setValue(results);
          }
          else
          {
            cur.last();
            cur.insertAfter("ffValues", results);
          }          
          
          if (useIterator)
          {
              // resultAsArray is honoured only when iterating. The first entry of results, if it
              // is a single IData, is replaced by a one-element array holding it.
              if (returnResultArray && (results!=null))
              {
                IDataCursor valueCur =  results.getCursor();
                valueCur.first();
                Object value = valueCur.getValue();
                if (value instanceof IData)
                {
                  // wrap the single result in an array
                  IData[] valueArray = new IData[] {(IData)value};
                  valueCur.setValue(valueArray);
                }
              }           
            // ffIterator stays in the pipeline only while parsing is not done. Removing it when
            // done is what ends the caller's loop.
            if (!parseStatus.isDone())
            {
              if (cur.first("ffIterator"))
              {
                cur.setValue(parseStatus);
              }
              else
              {
                cur.last();
                cur.insertAfter("ffIterator", parseStatus);
              }              
            }
            else
            {
              if (cur.first("ffIterator"))
              {
                cur.delete(); 
              }               
            }   
          }  

          // errors is written only when the parser returns some. An errors entry already in the
          // pipeline is otherwise left as it was.
          IData[] errors = parseStatus.getErrorsAsIData();
          if (errors != null) 
          {
            if (cur.first("errors"))
            {
              cur.setValue(errors);  
            }
            else
            {
              cur.last(); 
              cur.insertAfter("errors", errors);
            }             
          }
          // isValid is set only when validate is true, and it is stored as the string "true" or
          // "false".
          if (validate)
          {
            if (parseStatus.hasErrors())
            {
              Util.setValue(cur,"isValid","false"); 
            }
            else
            {
              Util.setValue(cur,"isValid","true"); 
            }  
          }
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
          throw new ServiceException(FFBundle.class,"13","",encoding);
        }
        catch (IOException io)
        {
          StringWriter sw = new StringWriter();
          PrintWriter pw = new PrintWriter(sw);
          io.printStackTrace(pw);
          System.out.println(sw.toString());
          
          throw new ServiceException(io);
        }
        finally
        {
          cur.destroy();              
        }      
      
   }
 
  /**
   * Converts values representing a flat file document to a string, bytes or a file,
   * using the registered document definition.
   * <br>
   * Pipeline input:<br>
   * <ul>
   * <li/>
   * <b>ffValues</b> - values to convert. If missing, nothing is done.
   * <li/>
   * <b>ffSchema</b> - name of the document definition to use. An exception is thrown if it is
   * missing or cannot be found.
   * <li/>
   * <b>signalError</b> - passed on to the converter. <code>Default=false</code>
   * <li/>
   * <b>returnAsBytes</b> - "true" returns <code>bytes</code> instead of <code>string</code>.
   * <li/>
   * <b>outputFileName</b> - if set, the output is written to this file.
   * <li/>
   * <b>Encoding</b> - output encoding. <code>Default=UTF-8</code>
   * <li/>
   * <b>sortInput</b> - "true" sorts the input. <code>Default=false</code>
   * <li/>
   * <b>noEmptyTrailingFields</b> - Default='true'. true means trailing empty fields are omitted.
   * <li/>
   * <b>noEmptyTrailingSubFields</b> - Defaults to noEmptyTrailingFields. true means trailing
   * empty subfields are omitted.
   * <li/>
   * <b>repeatFieldDelim</b> - repeating field delimiter; the first character is used.
   * <li/>
   * <b>spacePad</b> - "left" or "right".
   * </ul>
   *
   * @param pipeline input/output
   * @throws ServiceException
   */
   public static final void convertToString(IData pipeline)
        throws ServiceException{
    IDataCursor cur = pipeline.getCursor();
    boolean returnAsBytes = false;
    // Boolean.parseBoolean gives true only for "true" in any case. Every other value, including a
    // missing key, gives false.
    String ser = (cur.first("signalError"))? (String)cur.getValue() : "false";
    boolean signalError = Boolean.parseBoolean(ser);
    boolean sort = false;
    int repeatFieldDelim = -1;
    IData vin=null;
    if(cur.first("ffValues")){
      vin = (IData)cur.getValue();
    }
    // Without ffValues the service returns with no output and no error.
    if (vin==null)
    {
      cur.destroy();
      return;
    }
    
    if (cur.first("returnAsBytes"))
    {
      String tmp = (String)cur.getValue();
      if ("true".equalsIgnoreCase(tmp))
      {
        returnAsBytes=true;
      } 
    }
    
    String tmpl=null;
    String ofn=null;
    String enc=null;
    if (cur.first("outputFileName"))
    {
      ofn = (String)cur.getValue();
    }
    if (cur.first("Encoding"))
    {
      enc = (String)cur.getValue();
    }
    else
    {
    	enc = "UTF-8";
    }
    if (cur.first("ffSchema"))
    {
      tmpl = (String)cur.getValue();
    }
    // A blank name is rejected, and the name is trimmed before lookup.
    if ((tmpl == null) || (tmpl.trim().length()==0))
    {
      cur.destroy();
      throw new ServiceException(FFBundle.class,"16","","");
    }
    tmpl=tmpl.trim();
    
    if (cur.first("sortInput"))
    {
      String tmp = (String)cur.getValue();
      if ("true".equalsIgnoreCase(tmp)) sort=true;
    }   
    
    DocumentDefinition dd = null;
    interfaces.NodeUsageContainer onc = null;
    interfaces.RecordIdentifier ri = null;
    boolean removeEmptyField=false;
    boolean removeEmptySubField=false;
    
    String nof   = (cur.first("noEmptyTrailingFields")) ? (String)cur.getValue() :"true";
    boolean delimiterParser=false;
    removeEmptyField= nof.equalsIgnoreCase("true");   
    
    // Defaults to the raw noEmptyTrailingFields text, so setting only that key controls both.
    String nos   = (cur.first("noEmptyTrailingSubFields")) ? (String)cur.getValue() :nof;
    removeEmptySubField = nos.equalsIgnoreCase("true");  
    
    // get # repeat field delim - if any
    String rfd   = (cur.first("repeatFieldDelim")) ? (String)cur.getValue() :null;
    if (rfd!=null && rfd.length()>0)
    {
    	repeatFieldDelim = rfd.charAt(0); // get the first char    	
    } 
        
    // locate the document definition
    dd = NodeUtil.getDocument(tmpl);
    if (dd==null)
    {
      cur.destroy();
      throw new ServiceException(FFBundle.class,"11","",tmpl);
    }
    
    interfaces.RecordParser rp = dd.getRecordParser();
    if (rp instanceof DelimiterParser)
    {
    	delimiterParser=true;
    }

    onc = dd.getNodeUsageContainer();
    ri = dd.getRecordIdentifier();
   
    String sPad = null;
    int pad = FFDataSink.NO_PAD;
    if (cur.first("spacePad"))
    {
      sPad = (String)cur.getValue();
      // When Config.spacePadJustifies() is true, the value names the justification, so "left" pads
      // on the right. Otherwise it names the side that is padded. Any other value keeps NO_PAD.
      if (Config.spacePadJustifies())
      {
        if ("left".equalsIgnoreCase(sPad))
        {
          pad = FFDataSink.PAD_RIGHT;
        }
        else if ("right".equalsIgnoreCase(sPad))
        {
          pad = FFDataSink.PAD_LEFT;
        }
      }
      else
      {
        if ("left".equalsIgnoreCase(sPad))
        {
          pad = FFDataSink.PAD_LEFT;
        }
        else if ("right".equalsIgnoreCase(sPad))
        {
          pad = FFDataSink.PAD_RIGHT;
        }        
      }
    }


	OutputStream os = null;
	try
    {        
		ByteArrayOutputStream bout=null;
		// A non-blank file name sends the output to that file, and neither bytes nor string is
		// added to the pipeline. Otherwise the output is buffered in memory.
		if ( ofn != null && ofn.trim().length()>0)
		{
			os = new FileOutputStream(ofn);
		}
		else
		{
			bout = new ByteArrayOutputStream();
			os = bout;
		}
	
	      NodeUsage defaultRecord = dd.getRecordWithNoID();
	      
	      FFDataSink sink = FFFactory.createFFDataSink(os, enc, pad, ' ');
	      // A null sink is reported as an unsupported encoding, which the catch below wraps in a
	      // ServiceException.
	      if (sink==null)
	      {
	        throw new UnsupportedEncodingException(enc);
	      }
	      
	      // look up the floating record, if any
	      HashMap allKids = dd.getAllRecords();
	      String floatingRec = dd.getFloatingRecord();
	      NodeUsage floatUsage = null;
	      if ((allKids != null) && (floatingRec != null))
	      {
	        floatUsage = (NodeUsage)allKids.get(floatingRec);
	      }
	      
	      DelimiterHolder delimiterHolder = DelimiterHolder.createDelimiterHolderCTS(cur,delimiterParser,dd);
	      // Sets the holder's repeat delimiter from the pipeline, or to -1 when none was given.
	      // This is done before validation so that value is checked too.
	      delimiterHolder.set_repeatFieldDelimiter(repeatFieldDelim);
	      Util.validateDelimiters(delimiterHolder.getDelimiters(),enc);
	      
	      Converter.cvtToString(sink, enc, vin, onc, ri, rp, delimiterHolder,
	                            removeEmptyField,removeEmptySubField,defaultRecord,sort,floatUsage,signalError);
	      // Closed before bout is read so the buffer holds the complete output.
	      sink.close();
	    
	    if(bout!=null)
	    {

	    	String ops=null;
	    	if(returnAsBytes)
	    	{
	    		if(cur.first("bytes"))
	    			cur.setValue(bout.toByteArray());
	    		else
	    		{
	    			cur.last();
	    			cur.insertAfter("bytes", bout.toByteArray());
	    		}
	    	}
	    	else
	    	{
	    		// Decoded with the same encoding used for writing, so the string matches the bytes
	    		// the sink produced.
	    		ops = FFFactory.decode(bout.toByteArray(), enc);

	    		if(cur.first("string"))
	    			cur.setValue(ops);
	    		else
	    		{
	    			cur.last();
	    			cur.insertAfter("string", ops);
	    		}
	    	}
	    }
	    
    
    } 
    catch (Exception e)
    {
      // On failure the output is closed and the cursor released before rethrowing, because the
      // cleanup at the end of the method is not reached.
      e.printStackTrace();
      try
      {
        if (os != null) os.close();
      }
      catch (IOException ignore)
      {
      }
      cur.destroy();
      throw new ServiceException(e);
    }

    // collect the error arrays of the records
    IDataCursor vincur = vin.getCursor();
    IData[] ida=null;
    IData[] arrayOfOne = new IData[1];
    String[] sar=null;
    IData[] sara=null;
    Vector saraVector = new Vector();

    while (vincur.next())
    {
      Object o = vincur.getValue();
      if (o instanceof IData)
      {
        ida=arrayOfOne;
        ida[0]=(IData)o;
        IDataCursor vincur1 = ida[0].getCursor();
        sar = (String[])vincur1.getValue();
        IData[] temp = (IData[])IDataUtil.get(vincur1,"errorArray");
        if (temp!=null)
        {
          for (int i=0;i<temp.length;i++)
          {
            saraVector.add(temp[i]);
          }
        }
        IDataUtil.remove(vincur1,"errorArray");
        vincur1.destroy();
      }
    }    
    vincur.destroy();
    // errorArray is set only when at least one record carried errors. An existing entry is
    // otherwise left as it was.
    if(saraVector.size()>0)
    {
        sara = new IData[saraVector.size()]; 
        saraVector.copyInto(sara);
        if(cur.first("errorArray"))
        {
          cur.setValue(sara);
        } 
        else
        {
          cur.last();
          cur.insertAfter("errorArray",sara);
        }
    }

    cur.destroy();
    return;

  }
  
  
  /**
   * Returns the integer value for the delimiter passed in.
   *         
   * @param delims delimiter to convert
   *
   */	
   public static final int getChar(String delims) {
   	return Util.getChar(delims);
   }   
}
