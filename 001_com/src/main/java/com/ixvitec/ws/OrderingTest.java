/*
 * Exercises the ordering web service by building an Axis2 stub against the endpoint URL from
 * Config and printing the result of its ping call.
 */
package com.ixvitec.ws;

import com.ixvitec.util.Config;
import com.ixvitec.util.Log;
import com.ixvitec.ws.client.ordering.OrderingServiceStub;

import java.rmi.RemoteException;

import org.apache.axis2.client.Stub;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.log4j.Logger;

public class OrderingTest {
	private static Logger logger = Log.getLogger();
	/**
	 * Off by default, so calls go straight to the endpoint.
	 */
	private static boolean USE_TCPMON_PROXY = false;                

	public static void main(String[] args) {
	}

	// The method will test the ping function of the server.
	private void testPing() throws RemoteException {
		OrderingServiceStub stub = new OrderingServiceStub(null, Config.get("service.endpoint.url"));
		setProxyOption(stub);
		System.out.println("stub.ping() = " + stub
				.ping());
	}

	private void setProxyOption(Stub stub) {
		// When the flag is set, stub calls go through an HTTP proxy on localhost port 9090, set on
		// the stub's service client options.
		if (USE_TCPMON_PROXY) {
		    HttpTransportProperties.ProxyProperties pp = new HttpTransportProperties.ProxyProperties();            
		    pp.setProxyName("localhost");            
		    pp.setProxyPort(9090);            
		    stub._getServiceClient ().getOptions ().setProperty ("PROXY",pp);            
		}		
	}

}
