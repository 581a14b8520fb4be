/*
 * STAND-IN: the HTTP side of the ordering service stand-in (see OrderingService), on 127.0.0.1 only.
 *   POST /axis2/services/OrderingService  SOAP (1.1 or 1.2, MTOM or not), parsed and answered with
 *        Axiom: <ns:op><ns:args0>param</ns:args0>[<ns:args1>file</ns:args1>]</ns:op> is answered with
 *        <ns:opResponse><ns:return>result</ns:return></ns:opResponse>, the way OrderingServiceStub calls.
 *   GET  /cart/<id>                       the shopping-cart page (unpaid)
 *   GET  /<kind>/<session>/[file]         what arrived in a session (sharing and viewer pages)
 * main(): [port (8742)] [data folder (ordering-service-data)] [ping port (8743), 0 for none]; it also
 * starts ExternalPingStandIn, the outside host of external.ping.server.url.
 */
package com.ixvitec.standin.ordering;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPModelBuilder;
import org.apache.axiom.soap.SOAPVersion;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class OrderingServiceStandIn {
	private static Logger logger = Logger.getLogger(OrderingServiceStandIn.class);

	public static final int DEFAULT_PORT = 8742;
	public static final String SERVICE_PATH = "/axis2/services/OrderingService";
	/** The namespace of the service, from the package name com.ixvitec.ws.ordering. */
	public static final String NAMESPACE = "http://ordering.ws.ixvitec.com";

	private final HttpServer server;
	private final ExecutorService executor;
	private final OrderingService service;

	private OrderingServiceStandIn(HttpServer server, ExecutorService executor, OrderingService service) {
		this.server = server;
		this.executor = executor;
		this.service = service;
	}

	/** Starts the stand-in on 127.0.0.1:port, keeping the sessions under dataDir. */
	public static OrderingServiceStandIn start(int port, File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		OrderingService service = new OrderingService(dataDir, "http://127.0.0.1:" + port + "/");
		ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
			Thread thread = new Thread(r, "ordering-service-stand-in");
			thread.setDaemon(true);
			return thread;
		});
		OrderingServiceStandIn standIn = new OrderingServiceStandIn(server, executor, service);
		server.createContext(SERVICE_PATH, standIn::handleSoap);
		server.createContext("/", standIn::handlePage);
		server.setExecutor(executor);
		server.start();
		logger.info(String.format("Ordering service stand-in on http://127.0.0.1:%d%s, data in %s", port, SERVICE_PATH, dataDir.getAbsolutePath()));
		return standIn;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		logger.info("Ordering service stand-in stopped");
	}

	public OrderingService getService() {
		return service;
	}

	public static void main(String[] args) throws IOException {
		BasicConfigurator.configure();
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dataDir = new File(args.length > 1 ? args[1] : "ordering-service-data");
		int pingPort = args.length > 2 ? Integer.parseInt(args[2]) : ExternalPingStandIn.DEFAULT_PORT;
		start(port, dataDir);
		if (pingPort > 0) {
			ExternalPingStandIn.start(pingPort);
		}
	}

	// ---------------------------------------------------------------------------------------
	// SOAP
	// ---------------------------------------------------------------------------------------

	private void handleSoap(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				// Any GET here, including one for ?wsdl, gets this 405 reply. Axis2 differs: it
				// answers ?wsdl on a service address with the service's WSDL.
				send(exchange, 405, "text/plain; charset=UTF-8", "POST SOAP requests to this address.\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			InputStream in = exchange.getRequestBody();
			SOAPModelBuilder builder = contentType != null && contentType.toLowerCase().startsWith("multipart/related")
					? OMXMLBuilderFactory.createSOAPModelBuilder(new Attachments(in, contentType))
					: OMXMLBuilderFactory.createSOAPModelBuilder(in, null);
			SOAPEnvelope request = builder.getSOAPEnvelope();
			SOAPFactory factory = (SOAPFactory) request.getOMFactory();
			SOAPEnvelope response = factory.getDefaultEnvelope();
			int status = 200;
			try {
				OMElement call = request.getBody().getFirstElement();
				if (call == null) {
					throw new IllegalArgumentException("Empty SOAP body");
				}
				String result = invoke(call);
				OMNamespace ns = factory.createOMNamespace(NAMESPACE, "ns");
				OMElement returned = factory.createOMElement(call.getLocalName() + "Response", ns, response.getBody());
				factory.createOMElement("return", ns, returned).setText(result);
			} catch (Exception e) {
				logger.error("Ordering service stand-in request failed", e);
				factory.createSOAPFault(response.getBody(), e);
				status = 500;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.serialize(out);
			SOAPVersion version = factory.getSOAPVersion();
			send(exchange, status, (version == SOAPVersion.SOAP12 ? "application/soap+xml" : "text/xml") + "; charset=UTF-8", out.toByteArray());
			builder.close();
		} catch (RuntimeException | XMLStreamException e) {
			logger.error("Unreadable SOAP request", e);
			send(exchange, 400, "text/plain; charset=UTF-8", ("Unreadable SOAP request: " + e + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Calls the service operation named by the element: ping(), op(String), or uploadFile(String,
	 * DataHandler) with the file of args1.
	 */
	private String invoke(OMElement call) throws Exception {
		String operation = call.getLocalName();
		OMElement args0 = call.getFirstChildWithName(new QName(call.getNamespaceURI(), "args0"));
		OMElement args1 = call.getFirstChildWithName(new QName(call.getNamespaceURI(), "args1"));
		try {
			if ("ping".equals(operation)) {
				return service.ping();
			}
			if ("uploadFile".equals(operation)) {
				return service.uploadFile(text(args0), args1 == null ? null : dataHandler(args1));
			}
			Method method = OrderingService.class.getMethod(operation, String.class);
			if (method.getReturnType() != String.class) {
				throw new NoSuchMethodException(operation);
			}
			return (String) method.invoke(service, text(args0));
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Unknown operation " + operation);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private static String text(OMElement element) {
		return element == null ? null : element.getText();
	}

	/** The file of an argument: an MTOM attachment, or Base64 text when MTOM is off. */
	private static DataHandler dataHandler(OMElement element) {
		OMNode child = element.getFirstOMChild();
		if (child instanceof OMText && ((OMText) child).isBinary()) {
			return ((OMText) child).getDataHandler();
		}
		byte[] bytes = java.util.Base64.getMimeDecoder().decode(element.getText());
		return new DataHandler(new org.apache.axiom.attachments.ByteArrayDataSource(bytes));
	}

	// ---------------------------------------------------------------------------------------
	// Pages
	// ---------------------------------------------------------------------------------------

	private void handlePage(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().split("/", 4);
		String page = null;
		File file = null;
		if (parts.length == 3 && "cart".equals(parts[1])) {
			page = service.cartPage(parts[2]);
		} else if (parts.length >= 3 && isKind(parts[1])) {
			OrderingService.Kind kind = OrderingService.Kind.valueOf(parts[1]);
			if (parts.length == 3 || parts[3].isEmpty()) {
				page = service.sessionPage(kind, parts[2]);
			} else {
				file = service.sessionFile(kind, parts[2], parts[3]);
			}
		}
		if (page != null) {
			send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
		} else if (file != null) {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain; charset=UTF-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static boolean isKind(String name) {
		for (OrderingService.Kind kind : OrderingService.Kind.values()) {
			if (kind.name().equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
