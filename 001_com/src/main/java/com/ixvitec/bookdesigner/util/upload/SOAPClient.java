/*
 * Wraps a remote upload and ordering web service behind one shared Axis Call object: each
 * operation method clears that call's parameters, sets endpoint and operation name, declares
 * parameter and return types, invokes it, then checks the reply's type. setWebService and
 * setEndpointURL must run first, because every method reads webService as the operation namespace
 * and endpointURL as the target. Directory uploads go through getDirInfo, which wraps each
 * readable file in a FileDataSourceMonitored carrying the progress listener, and then through
 * sendDir, which sends names and attachments to the saveDir operation.
 */
package com.ixvitec.bookdesigner.util.upload;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.XMLType;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.JAFDataHandlerDeserializerFactory;
import org.apache.axis.encoding.ser.JAFDataHandlerSerializerFactory;

public class SOAPClient
{
	public static final String WEB_SERVICE_LOCATION = "http://www.service.example/axis/services/";
	public static final String WEB_SERVICE_NAME = "urn:PINPuploadWS";

	public static final String ORDER_STATUS_ERROR = "error";
	public static final String ORDER_STATUS_NOTFOUND = "notfound";
	public static final String ORDER_STATUS_UPLOADING = "uploading";
	public static final String ORDER_STATUS_UPLOADED = "uploaded";
	public static final String ORDER_STATUS_PAID = "paid";

	/**
	 * The retailer name sent with pricing, invoice, update, message and payment calls is chosen
	 * once, at class load, from the Application.PRO flag.
	 */
	public static final String RETAILER_NAME = (Application.PRO)?"PINP-PRO":"PINP";

	public static final long CONNECTION_RETRY_DELAY_MS = 30000; // 30 seconds

	private Service service = new Service();
	private URL endpointURL;
	/**
	 * One Call, created with the client, is reused by every operation, so the methods expect to
	 * run one at a time; each clears the previous operation's parameters before adding its own.
	 */
	private Call call =	(Call)service.createCall();
	private SOAPProgressListener listener;
	private String webService;

  /**
   * Holds three parallel arrays of equal length in which index i of each refers to the same file:
   * its bare name, its size in bytes and its attachment.
   */
  public class DirInfo
  {
    public String[] filenameArray;
    public Long[] filesizeArray;
    public DataHandler[] dataHandlerArray;
  }

  /**
   * The listener is stored and later passed to every FileDataSourceMonitored made by getDirInfo,
   * so bytes read while an upload's attachments are serialized are reported to it.
   */
  public SOAPClient(SOAPProgressListener cpl   ) throws ServiceException
  {
    listener = cpl;
  }

  public String getPriceList() throws RemoteException
  {
    String xmlstring    = null;

    call.removeAllParameters();
    call.setTargetEndpointAddress( endpointURL );
    call.setOperationName( new QName(webService, "getPriceList2") );

    call.addParameter( "retaillername", XMLType.XSD_STRING, ParameterMode.IN );

    call.setReturnType( XMLType.XSD_STRING );

    // The invoke arguments are positional and must follow the order of the addParameter calls
    // above; this holds for every operation here.
    Object returnValue = call.invoke( new Object[] {RETAILER_NAME} );

    if( returnValue instanceof String )
    {
      // Any reply that is not a String leaves the result null.
      xmlstring     = (String)returnValue;
    }

    return xmlstring;
  }

public String getCoupon(String code) throws RemoteException
{
  String xmlstring    = null;

  call.removeAllParameters();
  call.setTargetEndpointAddress( endpointURL );
  call.setOperationName( new QName(webService, "getCoupon") );

  call.addParameter( "code", XMLType.XSD_STRING, ParameterMode.IN );

  call.setReturnType( XMLType.XSD_STRING );

  Object returnValue = call.invoke( new Object[] {code} );

  if( returnValue instanceof String )
  {
    xmlstring     = (String)returnValue;
  }

  return xmlstring;

}
public void deleteCoupon(String code) throws RemoteException
{
  call.removeAllParameters();
  call.setTargetEndpointAddress( endpointURL );
  call.setOperationName( new QName(webService, "deleteCoupon") );

  call.addParameter( "code", XMLType.XSD_STRING, ParameterMode.IN );

  // No return type is set and the reply is ignored; only a RemoteException reports failure.
  call.invoke( new Object[] {code} );
}
  public void setWebService(String serviceName)
  {
    webService = serviceName;
  }
  public String getWebService()
  {
    return webService;
  }


  /**
   * Builds the endpoint URL and, for https endpoints, points the JVM-wide javax.net.ssl.trustStore
   * property at a keystore file, which affects every later SSL connection in the process, not only
   * this client.
   */
  public  void setEndpointURL(String url)
  {
    try
    {
      endpointURL = new URL(url);
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    String protocol = endpointURL.getProtocol();

    String keystore_location = "";

    if(protocol.equals("https"))
    {
      System.setProperty("javax.net.ssl.trustStore", keystore_location + "server.keystore");
      System.out.println("Web Services is using HTTPS protocol!");
    }
  }
  public URL getEndpointURL()
  {
    return endpointURL;
  }

	/**
	 * Returns null when the path is not a readable directory or when no entry passes the filters,
	 * so callers must handle null rather than empty arrays.
	 */
	public DirInfo getDirInfo(String dirPathname)
	{
    DirInfo result = null;
    File dir = new File( dirPathname );
    File[] files = dir.listFiles();
    if (files == null) return null;

    ArrayList<String> filenameList = new ArrayList<String>(files.length);
    ArrayList<Long> filesizeList = new ArrayList<Long>(files.length);
    ArrayList<DataHandler> dataHandlerList = new ArrayList<DataHandler>(files.length);

    for( int i = 0 ; i < files.length ; i++)
    {
      File file = files[i];

      // Subdirectories are skipped, so only the directory's top level is sent; for a directory
      // holding a.txt, a subfolder and a hidden file, the result has one entry.
      if (!file.isFile()) continue; // only accept files, not directories

      if (!file.canRead() || file.isHidden())
      {
        Utilities.print( "Do not have read permission or hidden file <" + file.getName() + ">");
        continue;
      }

      String fname = null;
      try
      {
        fname = file.getAbsoluteFile().getCanonicalPath();
        // The printed number comes from the position in the raw listing, so skipped entries leave
        // gaps, such as 1 and then 3.
        Utilities.print( (i + 1) + " - " + fname );

        // All three lists are filled only after the canonical path is resolved, and that lookup is
        // the step that can throw, so the lists stay aligned if a file is skipped.
        filenameList.add(file.getName());
        filesizeList.add(file.length());
        // Building the monitored data source opens the file at once, so each accepted file is
        // opened while the listing is gathered, before any upload starts; an IOException here
        // skips just that file.
        dataHandlerList.add(new DataHandler( new FileDataSourceMonitored(fname, listener)));
      } catch (IOException e) {
        Utilities.print( "Couldn't get file <" + fname + "> skipping .." + e.toString() );
      }
    }

    // create result arrays
    if(!filenameList.isEmpty())
    {
      int fileCount = filenameList.size();
     
      String[] filenameArray = filenameList.toArray(new String[fileCount]);
      Long[] filesizeArray = filesizeList.toArray(new Long[fileCount]);
      DataHandler[] dataHandlerArray = dataHandlerList.toArray(new DataHandler[fileCount]);

      result = new DirInfo();
      result.filenameArray = filenameArray;
      result.filesizeArray = filesizeArray;
      result.dataHandlerArray = dataHandlerArray;
    }

    return result;
	}

	public boolean sendDir(String srcDirPathname, String destDirName) throws RemoteException
	{
    DirInfo dirinfo = getDirInfo(srcDirPathname);

    // An empty listing surfaces as IllegalArgumentException rather than a false return.
    if ((dirinfo == null) || (dirinfo.filenameArray.length == 0))
			throw new IllegalArgumentException("There is no files to send in the directory <" + srcDirPathname + ">");

		return sendDir(dirinfo, destDirName);
	}

	public boolean sendDir(DirInfo dirinfo, String destDirName) throws RemoteException
	{
    Boolean result;

    if ((dirinfo == null) || (dirinfo.filenameArray.length == 0))
			throw new IllegalArgumentException("There is no files to send in the directory");

    call.removeAllParameters();
 		call.setTargetEndpointAddress( endpointURL );
			call.setOperationName( new QName(webService, "saveDir") );

		QName qnameAttachment = new QName( webService, "DataHandler" );
		// The attachment type mapping is registered using the runtime class of the first handler,
		// so all handlers are expected to share that class.
		call.registerTypeMapping(dirinfo.dataHandlerArray[0].getClass(), qnameAttachment,
																						 JAFDataHandlerSerializerFactory.class, JAFDataHandlerDeserializerFactory.class);

			call.addParameter( "folderName", XMLType.XSD_STRING, ParameterMode.IN );

			call.addParameter( "filenameList", XMLType.SOAP_ARRAY, ParameterMode.IN );
			call.addParameter( "fileDataHandlerList", XMLType.SOAP_ARRAY, ParameterMode.IN );
		call.setReturnType( XMLType.XSD_BOOLEAN );
    // The server's boolean reply is unboxed and returned directly as the upload result.
    result = (Boolean)call.invoke( new Object[] {destDirName, dirinfo.filenameArray, dirinfo.dataHandlerArray});
    return result.booleanValue();
	}

	public  String getInvoiceNumber(String country, String state, String booktype, String bookcolor, int pagecount ) throws RemoteException
	{
		// "ERROR" is returned whenever the reply is not a String, so callers should compare
		// against it before using the value as an invoice number.
		String invoiceNumber = "ERROR";
 		call.removeAllParameters();
			call.setTargetEndpointAddress( endpointURL );
    call.setOperationName( new QName(webService, "getInvoiceNumber2") );

      call.addParameter( "retaillername", XMLType.XSD_STRING, ParameterMode.IN );
			call.addParameter( "country", XMLType.XSD_STRING, ParameterMode.IN );
			call.addParameter( "state", XMLType.XSD_STRING, ParameterMode.IN );
			call.addParameter( "booktype", XMLType.XSD_STRING, ParameterMode.IN );
			call.addParameter( "bookcolor", XMLType.XSD_STRING, ParameterMode.IN );
	call.addParameter( "pagecount", XMLType.XSD_INT, ParameterMode.IN );
	call.addParameter( "language", XMLType.XSD_STRING, ParameterMode.IN );

		call.setReturnType( XMLType.XSD_STRING );

    String language_code = com.ixvitec.bookdesigner.Application.getLanguage();
    // pagecount is autoboxed to Integer to match the XSD_INT parameter, and the language comes
    // from the application setting rather than a method argument.
    Object returnValue = call.invoke( new Object[] {RETAILER_NAME, country, state, booktype, bookcolor, pagecount, language_code});
		if( returnValue instanceof String )
			invoiceNumber = (String)returnValue;

		return invoiceNumber;
	}

  public String getVersion() throws RemoteException
	{
    // "none" marks a reply that was not a String.
    String versioninfo = "none";

    call.removeAllParameters();
    call.setTargetEndpointAddress( endpointURL );
    call.setOperationName( new QName(webService, "getVersion") );

    call.setReturnType( XMLType.XSD_STRING );

    Object returnValue = call.invoke( new Object[] {});

    if( returnValue instanceof String )
    {
      versioninfo = (String)returnValue;
    }

    return versioninfo;
	}

  public String[] checkForBookDesignerUpdate(String clientVersion, String language) throws RemoteException
	{
    call.removeAllParameters();
    call.setTargetEndpointAddress( endpointURL );
    call.setOperationName( new QName(webService, "checkForBookDesignerUpdate2") );

    call.addParameter( "retaillername", XMLType.XSD_STRING, ParameterMode.IN );
    call.addParameter( "clientVersion", XMLType.XSD_STRING, ParameterMode.IN );
    call.addParameter( "language", XMLType.XSD_STRING, ParameterMode.IN );

    // A SOAP array return type is declared, but the result is used only when Axis hands back a
    // String[]; any other shape yields null.
    call.setReturnType( XMLType.SOAP_ARRAY );

    Object returnValue = call.invoke( new Object[] {RETAILER_NAME, clientVersion, language});

	if( returnValue instanceof String[] )
      return (String[])returnValue;
    else
      return null;
	}

  public String checkForBookDesignerMessage(String clientVersion, String language) throws RemoteException
	{
    call.removeAllParameters();
    call.setTargetEndpointAddress( endpointURL );
    call.setOperationName( new QName(webService, "checkForBookDesignerMessage") );

    call.addParameter( "retaillername", XMLType.XSD_STRING, ParameterMode.IN );
    call.addParameter( "clientVersion", XMLType.XSD_STRING, ParameterMode.IN );
    call.addParameter( "language", XMLType.XSD_STRING, ParameterMode.IN );

    call.setReturnType( XMLType.XSD_STRING );

    Object returnValue = call.invoke( new Object[] {RETAILER_NAME, clientVersion, language});

	// A null return means the reply was not a string, for example when there is no message to
	// show.
	if( returnValue instanceof String )
      return (String)returnValue;
    else
      return null;
	}

	public String getOrderStatus(String invoiceNumber) throws RemoteException
	{
		// "none" is returned for a reply that is not a String; it is distinct from the
		// ORDER_STATUS_* values the service is expected to send.
		String status = "none";

		call.removeAllParameters();
 		call.setTargetEndpointAddress( endpointURL );
			call.setOperationName( new QName(webService, "getOrderStatus") );

		call.addParameter( "invoiceNumber", XMLType.XSD_STRING, ParameterMode.IN );

		call.setReturnType( XMLType.XSD_STRING );
		Object ret = call.invoke( new Object[] {invoiceNumber} );
		if( ret instanceof String )
    {
      status = (String)ret;
      System.out.println("getOrderStatus = <" + status + ">");
    }

		return status;
	}

	public  String writePayPalHtml(String invoiceNumber, String htmlcode) throws RemoteException
	{
    call.removeAllParameters();
    call.setTargetEndpointAddress( endpointURL );
    call.setOperationName( new QName(webService, "writePayPalHtml") );

    call.addParameter( "retaillername", XMLType.XSD_STRING, ParameterMode.IN );

	call.addParameter( "invoicenumber", XMLType.XSD_STRING, ParameterMode.IN );
	call.addParameter( "htmlcode", XMLType.XSD_STRING, ParameterMode.IN );

	call.setReturnType( XMLType.XSD_STRING );

    // The reply is cast without a type check, so a non-string reply throws ClassCastException
    // instead of returning a default; the string is returned as the URL.
    String url = (String) call.invoke( new Object[] {RETAILER_NAME, invoiceNumber, htmlcode} );

	return(url);
	}
}
