package com.ixvitec.ws.client.ordering;

import com.ixvitec.util.Log;

import java.rmi.RemoteException;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.log4j.Logger;

/**
 * Client of the ordering web service. Every operation takes one string, the Base64 of a JSON
 * param bean, and answers one string, the Base64 of a JSON result bean (see JsonSerializer).
 * Requests are RPC style: &lt;ns:op&gt;&lt;ns:args0&gt;param&lt;/ns:args0&gt;&lt;/ns:op&gt; in the service
 * namespace, and the answer is read from the first child of the response element. uploadFile
 * sends its data as a second, binary argument, which goes out as an MTOM attachment when the
 * caller enables MTOM on the options.
 */
public class OrderingServiceStub extends Stub {
	private static Logger logger = Log.getLogger();

	/**
	 * Namespace of the service, derived from its package name com.ixvitec.ws.ordering.
	 */
	private static final String NAMESPACE = "http://ordering.ws.ixvitec.com";
	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Result type of getSequenceNumberRegexPattern, named by OrderingServiceCallbackHandler. The
	 * client never calls that operation.
	 */
	public static class Pattern {
		private String pattern;

		public String getPattern() {
			return pattern;
		}
		public void setPattern(String pattern) {
			this.pattern = pattern;
		}
	}

	/**
	 * @param configurationContext null for Axis2's default client configuration
	 * @param targetEndpoint the service URL, e.g. the config key service.endpoint.url
	 */
	public OrderingServiceStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
		_serviceClient = new ServiceClient(configurationContext, null);
		_serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
	}

	public String ping() throws RemoteException {
		return invoke("ping", null, null);
	}

	public String startUploadSession(String param) throws RemoteException {
		return invoke("startUploadSession", param, null);
	}

	public String continueUploadSession(String param) throws RemoteException {
		return invoke("continueUploadSession", param, null);
	}

	public String getCompletedFileNames(String param) throws RemoteException {
		return invoke("getCompletedFileNames", param, null);
	}

	public String uploadFile(String param, DataHandler data) throws RemoteException {
		return invoke("uploadFile", param, data);
	}

	public String endUploadSession(String param) throws RemoteException {
		return invoke("endUploadSession", param, null);
	}

	public String createShoppingCart(String param) throws RemoteException {
		return invoke("createShoppingCart", param, null);
	}

	public String startSharingUploadSession(String param) throws RemoteException {
		return invoke("startSharingUploadSession", param, null);
	}

	public String endSharingUploadSession(String param) throws RemoteException {
		return invoke("endSharingUploadSession", param, null);
	}

	public String startViewerUploadSession(String param) throws RemoteException {
		return invoke("startViewerUploadSession", param, null);
	}

	public String endViewerUploadSession(String param) throws RemoteException {
		return invoke("endViewerUploadSession", param, null);
	}

	public String startSupportUploadSession(String param) throws RemoteException {
		return invoke("startSupportUploadSession", param, null);
	}

	public String endSupportUploadSession(String param) throws RemoteException {
		return invoke("endSupportUploadSession", param, null);
	}

	/**
	 * Sends one blocking request. A null param sends no argument (ping); a nil or missing return
	 * element gives null. Faults from the service or the transport are thrown as AxisFault.
	 */
	private String invoke(String operation, String param, DataHandler data) throws AxisFault {
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMNamespace ns = factory.createOMNamespace(NAMESPACE, "ns");
		OMElement request = factory.createOMElement(operation, ns);
		if (param != null) {
			factory.createOMElement("args0", ns, request).setText(param);
		}
		if (data != null) {
			OMElement dataElement = factory.createOMElement("args1", ns, request);
			dataElement.addChild(factory.createOMText(data, true));
		}

		_serviceClient.getOptions().setAction("urn:" + operation);
		OMElement response = _serviceClient.sendReceive(request);
		OMElement returned = response == null ? null : response.getFirstElement();
		if (returned == null || "true".equals(returned.getAttributeValue(new QName(XSI_NAMESPACE, "nil")))) {
			logger.debug(String.format("OrderingService.%s() returned nothing", operation));
			return null;
		}
		return returned.getText();
	}
}
