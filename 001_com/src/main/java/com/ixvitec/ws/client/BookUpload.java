/*
 * Client for an ordering web service that connects through an Axis2 stub, opens one of several
 * kinds of upload session, sends files, byte arrays or strings as attachments with MD5 checksums,
 * and closes the session with transfer statistics. Callers must connect() first, then start or
 * continue a session, then upload, then end the session and disconnect(); most steps check the
 * stub and session fields left by the earlier ones. Most service calls encode a parameter object
 * with JsonSerializer, send the string, decode the reply, and run inside doWithRetries, which
 * repeats failed attempts on configured intervals and, after the last inner try, diagnoses the
 * connection into lastStatus. Per-file progress flows from MonitoredDataHandler through this
 * class, acting as a ProgressMonitor, to an optional outer monitor.
 */
package com.ixvitec.ws.client;

import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.util.Config;
import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;
import com.ixvitec.util.MonitoredOutputStream;
import com.ixvitec.util.ProgressInfo;
import com.ixvitec.util.ProgressMonitor;
import com.ixvitec.util.Security;
import com.ixvitec.util.Stopwatch;
import com.ixvitec.ws.client.ordering.OrderingServiceStub;
import com.ixvitec.ws.ordering.ContinueUploadSessionParam;
import com.ixvitec.ws.ordering.ContinueUploadSessionResult;
import com.ixvitec.ws.ordering.CreateShoppingCartParam;
import com.ixvitec.ws.ordering.CreateShoppingCartResult;
import com.ixvitec.ws.ordering.EndSharingUploadSessionParam;
import com.ixvitec.ws.ordering.EndSharingUploadSessionResult;
import com.ixvitec.ws.ordering.EndSupportUploadSessionParam;
import com.ixvitec.ws.ordering.EndSupportUploadSessionResult;
import com.ixvitec.ws.ordering.EndUploadSessionParam;
import com.ixvitec.ws.ordering.EndUploadSessionResult;
import com.ixvitec.ws.ordering.EndViewerUploadSessionParam;
import com.ixvitec.ws.ordering.EndViewerUploadSessionResult;
import com.ixvitec.ws.ordering.GetCompletedFilesParam;
import com.ixvitec.ws.ordering.GetCompletedFilesResult;
import com.ixvitec.ws.ordering.StartSharingUploadSessionParam;
import com.ixvitec.ws.ordering.StartSharingUploadSessionResult;
import com.ixvitec.ws.ordering.StartSupportUploadSessionParam;
import com.ixvitec.ws.ordering.StartSupportUploadSessionResult;
import com.ixvitec.ws.ordering.StartUploadSessionParam;
import com.ixvitec.ws.ordering.StartUploadSessionResult;
import com.ixvitec.ws.ordering.StartViewerUploadSessionParam;
import com.ixvitec.ws.ordering.StartViewerUploadSessionResult;
import com.ixvitec.ws.ordering.UploadFileParam;
import com.ixvitec.ws.ordering.UploadFileResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axiom.om.OMException;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.log4j.Logger;

public class BookUpload implements ProgressMonitor {
	/**
	 * True when the system property DLG is set to any value; it decides whether connection logs
	 * include the URLs being contacted.
	 */
	private static final boolean DETAILED_LOG = System.getProperty("DLG") != null;
	
	/**
	 * Unit of work for doWithRetries: a false return schedules another attempt, while an
	 * InterruptedException ends every retry loop and is rethrown to the caller. The
	 * implementations in this class catch their other exceptions and return false, so service
	 * errors become retries.
	 */
	private interface IRetryable {
		/**
		 * Peforms an operation at each iteration. The operation should return 
		 * true if the operation has been executed correctly; return 
		 * false if it has not and it can be retried. This method
		 * may throw an InterruptedException.
		 * @return true if the operation has succeded, false otherwise.
		 * @throws InterruptedException
		 */
		boolean execute() throws InterruptedException;
	};

	/**
	 * DataHandler for an upload attachment that counts the bytes written so progress can be
	 * reported, and records whether the write was interrupted. One instance is reused across all
	 * retry attempts of a single upload.
	 */
	private class MonitoredDataHandler extends DataHandler {
		/**
		 * Expected number of bytes, given by the caller rather than measured; it is the total for
		 * every progress report.
		 */
		private final long totalSizeInBytes;
		private final ProgressMonitor progressMonitor;
		/**
		 * Bytes the monitored stream had counted since its last progress report, read after the
		 * write; finished() reports it as the last increment.
		 */
		private long writtenSinceLastUpdate;
		/**
		 * Set only when the write threw and the monitored stream reported an interruption;
		 * upload() reads it after the service call returns.
		 */
		private boolean hasBeenInterrupted = false;
		private String operationMessage;
		
		/**
		 * 
		 * @param dataSource
		 * @param sizeInBytes
		 * @param progressMonitor
		 * @param operationMessage The localized message to show to the user.
		 */
		public MonitoredDataHandler(DataSource dataSource, long sizeInBytes, ProgressMonitor progressMonitor, String operationMessage) {
			super(dataSource);
			this.totalSizeInBytes = sizeInBytes;
			this.progressMonitor = progressMonitor;
			this.operationMessage = operationMessage;
		}
		
		/**
		 * This method overrides the similar method of the superclass, to track the progress 
		 * of the transfer. It basically wraps the given stream into a MonitoredOutputStream
		 * and then invokes the override method from the superclass.
		 */
		@Override
		public void writeTo(OutputStream outputStream) throws IOException {
			// Each write gets a fresh monitored wrapper, so the byte count starts at zero on every
			// retry.
			MonitoredOutputStream monitoredOutputStream = new MonitoredOutputStream(outputStream);
			monitoredOutputStream.setOperation(operationMessage);
			monitoredOutputStream.setTotalSize(totalSizeInBytes);
			monitoredOutputStream.setProgressMonitor(progressMonitor);
			// Any exception from the write is swallowed here, so the service call itself can still
			// return; the interruption flag is the only trace left for the caller to check.
			try {
				super.writeTo(monitoredOutputStream);
			} catch (Exception ex) {
				hasBeenInterrupted = monitoredOutputStream.hasBeenInterrupted();
			}
			writtenSinceLastUpdate = monitoredOutputStream.getWrittenSinceLastUpdate();
		}
		
		/**
		 * Sends one final progress report marking the transfer completed at the full size, so the
		 * outer display reaches 100% even if the stream's last report came before the end. An
		 * interruption raised by the monitor here is ignored.
		 */
		public void finished() {
			if (progressMonitor != null) {
				ProgressInfo pi = new ProgressInfo();
				pi.setOperation(operationMessage);
				pi.setStatus("completed");
				pi.setLastIncrement(writtenSinceLastUpdate);
				pi.setCurrentProgressCounter(totalSizeInBytes);
				pi.setTotalCounter(totalSizeInBytes);
				try {
					progressMonitor.setProgressInfo(pi);
				} catch (InterruptedException e) {
				}
			}
		}

	}
	


	private final static Logger logger = Log.getLogger();
	/**
	 * Null means not connected; connect() refuses to run when it is set, and most other public
	 * methods refuse to run when it is null.
	 */
	private OrderingServiceStub stub = null;
	/**
	 * Options of the stub's service client, shared by all calls: methods raise the timeout for
	 * their own call and most restore rm.normal.timeout.ms in a finally block.
	 */
	private Options axisClientOptions = null;
	/**
	 * Set after any start*UploadSession call got an answer from the service, even when the service
	 * refused and sessionID stayed null; upload(File) requires it.
	 */
	private boolean newUploadSession = false;
	/**
	 * Set only when continueUploadSession got a successful reply; continueUpload(File) requires
	 * it.
	 */
	private boolean continuedUploadSession = false;
	
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Session id from the last start or continue reply, or null before that or after a refusal; it
	 * is sent with every end, upload, completed-files and shopping-cart call.
	 */
	private String sessionID = null;

	public Status getLastConnectionStatus() {
		return lastStatus;
	}

	/**
	 * Written by connect, by failure paths, and by investigateConnectionProblem, which
	 * doWithRetries calls after a last inner try, so after a failed call it usually holds the
	 * diagnosis rather than a generic error.
	 */
	private Status lastStatus = Status.Disconnected;

	public enum Status {
		/**
		 * Transient state, when not connected
		 */
		Disconnected,
		/**
		 * We can connect to the ordering service web service
		 */
		OK,
		/**
		 * The ordering service end point can be reached and answers a ping
		 */
		CanConnect,
		/**
		 * We cannot reach the host specified neither by service.server.url nor by external.ping.server.url
		 */
		InternetConnectionFailure,
		/**
		 * We can reach the host specified by external.ping.server.url, but not by service.server.url
		 */
		OrderingServiceServerFailure,
		/**
		 * The ordering service at service.endpoint.url cannot be reached or used
		 */
		OrderingServiceFailure,
		
		/**
		 * Set by continueUpload when a file the service lists as completed is missing locally or
		 * its MD5 differs from the one the service reports.
		 */
		CannotContinueUpload, 

		/**
		 * The process has been interrupted
		 */
		Interrupted, Error

	};

	/**
	 * Totals accumulated by upload() for each file the service accepted; uploadFiles(File[])
	 * zeroes them and the end*Session calls report them.
	 */
	private int totalFiles = 0;
	private double totalMegabytes = 0;
	private double totalTimeMilliSeconds = 0;

	/**
	 * Optional outer monitor; may be null, in which case progress reports are dropped.
	 */
	private ProgressMonitor progressMonitor;

	/**
	 * Lets this object serve as the monitor of its own data handlers: reports are forwarded
	 * unchanged to the outer monitor, and any InterruptedException it throws propagates back into
	 * the stream write.
	 */
	@Override
	public void setProgressInfo(ProgressInfo pi) throws InterruptedException {
		if(progressMonitor != null)
			progressMonitor.setProgressInfo(pi);
	}

	/**
	 * Does not contact the service; connect() must be called before any session method.
	 */
	public BookUpload(ProgressMonitor progressMonitor) {
		init();
		this.progressMonitor = progressMonitor;
	}

	/**
	 * Clears connection and session state but leaves lastStatus and the transfer totals untouched,
	 * unlike reset().
	 */
	private void init() {
		stub = null;
		axisClientOptions = null;
		newUploadSession = false;
		continuedUploadSession = false;
		sessionID = null;
	}

	/**
	 * Establishes a connection to the ordering web service.
	 * Depending on the connection settings, the connection could go through a proxy.
	 * @return <code>true</code> if the connection has been succesfully established, 
	 * 			<code>false</code> otherwise.
	 * @throws InterruptedException
	 */
	public boolean connect() throws InterruptedException {
		try {
			logger.debug("BookUpload.connect()");
			// A second connect without disconnect() is refused and marks Error, so an existing
			// stub is never silently replaced.
			if (stub != null) {
				assert false;
				logger.error("Session is already connected.");
				lastStatus = Status.Error;
				return false;
			}

			init();

			// The tcpmon settings swap in an alternate endpoint, and below a local proxy, so
			// traffic can be observed; normally service.endpoint.url is used.
			boolean useTcpmonListener = Config.getBool("use.tcpmon.listener");
			String serviceEndPointURL = useTcpmonListener ? Config.get("tcpmon.listener.service.endpoint.url") : Config.get("service.endpoint.url");

			logger.info("Connecting to Ordering Web service");

			try {
				// The stub gets a null configuration context and the chosen endpoint; creation
				// failures mark OrderingServiceFailure without retries.
				stub = new com.ixvitec.ws.client.ordering.OrderingServiceStub(null, serviceEndPointURL);
			} catch (AxisFault axisFault) {
				logger.error("Error creating OrderingService stub", axisFault);
				lastStatus = Status.OrderingServiceFailure;
				logger.debug("lastStatus: " + lastStatus);
				return false;
			} catch (OMException omException) {
				logger.error("Error creating OrderingService stub", omException);
				lastStatus = Status.OrderingServiceFailure;
				logger.debug("lastStatus: " + lastStatus);
				return false;
			}

			axisClientOptions = stub._getServiceClient().getOptions();
			// MTOM lets the DataHandler passed to uploadFile travel as a binary MIME attachment
			// instead of inline encoded text.
			axisClientOptions.setProperty(org.apache.axis2.Constants.Configuration.ENABLE_MTOM, "true");
			// The first ping uses the longer start-session timeout; the value stays in place until
			// a later call changes it.
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.upload.start.session.timeout.ms"));

			String tcpmonProxyConfigValue = Config.get("use.tcpmon.proxy");
			// The proxy is used only when the value is exactly "true", and then always at
			// localhost port 9090.
			if (tcpmonProxyConfigValue != null && tcpmonProxyConfigValue.equals("true")) {
				HttpTransportProperties.ProxyProperties pp = new HttpTransportProperties.ProxyProperties();
				pp.setProxyName("localhost");
				pp.setProxyPort(9090);
				axisClientOptions.setProperty("PROXY", pp);
			}

			// Zero inner retries with an empty interval array means one attempt per round with no
			// inner sleep, so the array is never indexed; the global round settings from
			// configuration still repeat the ping.
			boolean success = doWithRetries(0, new int[0], new IRetryable() {
				@Override
				public boolean execute() throws InterruptedException {
					try {
						Stopwatch stopwatch = new Stopwatch();
						String pingResultBase64 = stub.ping();
						stopwatch.stop();
						// The decoded text is used only for the log; success is judged by the raw
						// reply being non-null, and a decoding exception makes the attempt fail.
						String pingResultString = (String) JsonSerializer.decodeReturnValue(pingResultBase64, String.class, logger, "ping", false);
						logger.info(String.format("Web service returned '%s' in %s ms", pingResultString, stopwatch.elapsed()));
						return pingResultBase64 != null;
					} catch (Exception e) {
						logger.error("Error connecting to ordering web service", e);
						return false;
					}
				}
			});

			// Only success sets OK; on failure lastStatus keeps whatever
			// investigateConnectionProblem found during the retries.
			if (success)
				lastStatus = Status.OK;

			return success;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			return false;
		}
	}

	/**
	 * This method requests a new upload session.
	 * 
	 * @param projectName
	 * @param pageCount
	 * @param clientEmail
	 * @return the id of the new session, or null if the operation was not succesful.
	 * The session is also available outside of this class through the getSessionID() method.
	 */
	public String startUploadSession(String projectName, int pageCount, String clientEmail) throws InterruptedException {
		try {
			logger.debug("BookUpload.startUploadSession()");
			if (stub == null) {
				assert false;
				logger.error("Upload session has not been connected.");
				lastStatus = Status.Error;
				return null;
			}

			// Session creation may take longer than a normal call, so the start-session timeout
			// applies until the finally block restores the normal one.
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.upload.start.session.timeout.ms"));

			// Cleared first so that every failure path, including exhausted retries, leaves no
			// stale id behind.
			sessionID = null;
			final StartUploadSessionParam param = new StartUploadSessionParam();
			param.setProjectName(projectName);
			param.setPageCount(pageCount);
			param.setClientEmail(clientEmail);

			boolean success = doWithRetries(0, new int[0], new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "start upload session", true);
						String resultStringBase64 = stub.startUploadSession(paramStringBase64);
						StartUploadSessionResult result = (StartUploadSessionResult) JsonSerializer.decodeReturnValue(resultStringBase64, StartUploadSessionResult.class,
								logger, "start upload session", true);

						// A reply that does not decode is retried; a decoded reply ends the
						// retries whether or not the service accepted, and a refusal is returned
						// as a null id.
						if (result == null)
							return false;

						if (result.isSuccess()) {
							sessionID = result.getSessionID();
						} else {
							sessionID = null;
						}

						return true;
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});

			if (!success)
				return null;

			// Marks that a start was answered, which upload(File) checks; it is set even when the
			// id is null.
			newUploadSession = true;

			return sessionID;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			lastStatus = Status.Error;
			return null;
		} finally {
			// Restores the normal timeout after success, failure or interruption alike.
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.normal.timeout.ms"));
		}
	}

	/**
	 * must connect first
	 * @param clientEmail
	 * @return the session ID
	 * @throws InterruptedException
	 */
	public String startSupportUploadSession(String clientEmail) throws InterruptedException {
		// Same flow as startUploadSession, sending only the client email; a refusal returns null
		// with newUploadSession still set.
		try {
			logger.debug("BookUpload.startSupportUploadSession()");
			if (stub == null) {
				assert false;
				logger.error("Support upload session has not been connected.");
				lastStatus = Status.Error;
				return null;
			}

			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.upload.start.session.timeout.ms"));

			// Cleared first so a failed or refused start cannot leave the previous session's id in
			// use.
			sessionID = null;
			final StartSupportUploadSessionParam param = new StartSupportUploadSessionParam();
			param.setClientEmail(clientEmail);

			boolean success = doWithRetries(0, new int[0], new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "start support upload session", true);
						String resultStringBase64 = stub.startSupportUploadSession(paramStringBase64);
						StartSupportUploadSessionResult result = (StartSupportUploadSessionResult) JsonSerializer.decodeReturnValue(resultStringBase64,
								StartSupportUploadSessionResult.class, logger, "start support upload session", true);

						// Only an undecodable reply is retried; an explicit refusal stops the
						// retries at once.
						if (result == null)
							return false;

						if (result.isSuccess()) {
							sessionID = result.getSessionID();
						} else {
							sessionID = null;
						}

						return true;
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});

			if (!success)
				return null;

			newUploadSession = true;

			return sessionID;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			lastStatus = Status.Error;
			return null;
		} finally {
			// The normal timeout is put back in every exit path.
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.normal.timeout.ms"));
		}
	}

	/**
	 * must connect first
	 * @param sharingKind
	 * @return the result of the service call, or null if the session could not be started
	 * @throws InterruptedException
	 */
	public StartSharingUploadSessionResult startSharingUploadSession(StartSharingUploadSessionParam.SharingKinds sharingKind) throws InterruptedException {
		// Same flow as the other starts but returns the whole reply object, which is null both on
		// failed calls and on refusals.
		try {
			logger.debug("BookUpload.startSharingUploadSession()");
			if (stub == null) {
				assert false;
				logger.error("Sharing upload session has not been connected.");
				lastStatus = Status.Error;
				return null;
			}

			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.upload.start.session.timeout.ms"));

			sessionID = null;
			// A one-element array gives the anonymous retry body a slot it can write, since it can
			// only capture final locals.
			final StartSharingUploadSessionResult result[] = new StartSharingUploadSessionResult[1];
			final StartSharingUploadSessionParam param = new StartSharingUploadSessionParam();
			param.setSharingKind(sharingKind);

			boolean success = doWithRetries(0, new int[0], new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "Calling OrderingService.startSharingUploadSession()", true);
						String resultStringBase64 = stub.startSharingUploadSession(paramStringBase64);
						StartSharingUploadSessionResult res = (StartSharingUploadSessionResult) JsonSerializer.decodeReturnValue(resultStringBase64,
								StartSharingUploadSessionResult.class, logger, "StartSharingUploadSessionResult", true);

						if (res == null)
							return false;

						if (res.isSuccess()) {
							sessionID = res.getSessionID();
							// The reply is kept only when successful, so a refusal makes the
							// method return null even though the retries ended.
							result[0] = res;
						} else {
							sessionID = null;
						}

						return true;
					} catch (Exception e) {
						logger.error("Error calling OrderingService.startSharingUploadSession()", e);
						return false;
					}
				}
			});

			if (!success)
				return null;

			newUploadSession = true;

			return result[0];
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error(String.format("Error in startSharingUploadSession()"), e);
			lastStatus = Status.Error;
			return null;
		} finally {
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.normal.timeout.ms"));
		}
	}

	/**
	 * Same flow as the sharing start, but it uses the short inner retry settings, so each global
	 * round makes several attempts instead of one.
	 */
	public StartViewerUploadSessionResult startViewerUploadSession(String viewerHash, String userName, String passWord) throws InterruptedException {
		try {
			logger.debug("BookUpload.startViewerUploadSession()");
			if (stub == null) {
				assert false;
				logger.error("Upload session has not been connected.");
				lastStatus = Status.Error;
				return null;
			}

			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.upload.start.session.timeout.ms"));

			sessionID = null;
			final StartViewerUploadSessionResult result[] = new StartViewerUploadSessionResult[1];
			final StartViewerUploadSessionParam param = new StartViewerUploadSessionParam();
			param.setViewerHash(viewerHash);
			param.setUserName(userName);
			param.setPassWord(passWord);

			// The interval array must hold at least as many entries as the retry count, because
			// doWithRetries reads one interval per failed inner attempt.
			int maxRetryCount = Config.getInt("rm.short.inner.retries");
			int[] retryIntervalsInSec = Config.getIntArray("rm.short.inner.retries.intervals");

			boolean success = doWithRetries(maxRetryCount, retryIntervalsInSec, new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "start viewer upload session", true);
						String resultStringBase64 = stub.startViewerUploadSession(paramStringBase64);
						StartViewerUploadSessionResult res = (StartViewerUploadSessionResult) JsonSerializer.decodeReturnValue(resultStringBase64,
								StartViewerUploadSessionResult.class, logger, "start viewer upload session", true);

						if (res == null)
							return false;

						if (res.isSuccess()) {
							// Only a successful reply is stored; a refusal leaves result[0] null,
							// so the caller gets null.
							sessionID = res.getSessionID();
							result[0] = res;
						} else {
							sessionID = null;
						}

						return true;
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});

			if (!success)
				return null;

			newUploadSession = true;

			return result[0];
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			lastStatus = Status.Error;
			return null;
		} finally {
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.normal.timeout.ms"));
		}
	}

	/**
	 * Re-attaches to an existing session by id without changing the timeout or the
	 * newUploadSession flag; afterwards only continueUpload, not upload(File), accepts the
	 * session.
	 */
	public boolean continueUploadSession(String continuedSessionID) throws InterruptedException {
		try {
			logger.debug("BookUpload.continueUploadSession()");
			if (stub == null) {
				assert false;
				logger.error("Upload session has not been connected.");
				lastStatus = Status.Error;
				return false;
			}

			// sessionID is not cleared before the call, so when every attempt fails the old value
			// stays in the field, though the method still returns false.
			final ContinueUploadSessionParam param = new ContinueUploadSessionParam();
			param.setSessionID(continuedSessionID);

			int maxRetryCount = Config.getInt("rm.short.inner.retries");
			int[] retryIntervalsInSec = Config.getIntArray("rm.short.inner.retries.intervals");

			boolean success = doWithRetries(maxRetryCount, retryIntervalsInSec, new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "continue upload session", true);
						String resultStringBase64 = stub.continueUploadSession(paramStringBase64);
						ContinueUploadSessionResult result = (ContinueUploadSessionResult) JsonSerializer.decodeReturnValue(resultStringBase64,
								ContinueUploadSessionResult.class, logger, "continue upload session", true);

						if (result == null)
							return false;

						if (result.isSuccess()) {
							sessionID = result.getSessionID();
							// Only this success branch enables continueUpload(File).
							continuedUploadSession = true;
						} else {
							sessionID = null;
						}

						return true;
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});

			// Success needs an answer from the service and an id held afterwards.
			return success && sessionID != null;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			lastStatus = Status.Error;
			return false;
		}
	}

	/**
	 * Diagnoses from nearest to farthest: if the service host answers, it checks the endpoint URL
	 * and then pings it; if the service host does not answer, it checks an external host to tell a
	 * server outage from a lost internet link. The result goes into lastStatus and is returned,
	 * and any unexpected exception yields Error.
	 */
	public Status investigateConnectionProblem() {
		try {
			Log.push("investigateConnectionProblem");
			logger.debug("BookUpload.investigateConnectionProblem()");
			// These retry settings are read only to be logged here; this method itself makes each
			// check once.
			int maxRetryCount = Config.getInt("rm.global.retries");
			int[] retryIntervalsInSec = Config.getIntArray("rm.global.retries.intervals");

			logger.info(String.format("Investigating connection problem. Will retry %d times waiting for %s seconds", maxRetryCount, Arrays.toString(retryIntervalsInSec)));

			// canConnect only opens a link with a three-second connect timeout; it does not check
			// any HTTP response.
			if (canConnect(Config.get("service.server.url"))) {
				String wsEndPointUrl = Config.get("service.endpoint.url");

				if (canConnect(wsEndPointUrl)) {
					try {
						// This pings through a separate stub for the configured endpoint and leaves
						// the stub field as it is.
						OrderingServiceStub pingStub = new OrderingServiceStub(null, wsEndPointUrl);
						// A null ping reply counts as a service failure, just as a remote
						// exception does.
						String pingResult = pingStub.ping();
						if (pingResult != null) {
							if (DETAILED_LOG)
								logger.info(String.format("Success contacting web service: '%s'", wsEndPointUrl));
							else
								logger.info("Success contacting web service");
							lastStatus = Status.CanConnect;
						} else {
							if (DETAILED_LOG)
								logger.info(String.format("Failed contacting web service: '%s'", wsEndPointUrl));
							else
								logger.info("Failed contacting web service");
							lastStatus = Status.OrderingServiceFailure;
						}
					} catch (RemoteException e) {
						logger.info("Error contacting web service: '%s'", e);
						lastStatus = Status.OrderingServiceFailure;
					} catch (OMException omException) {
						logger.info("Error contacting web service: '%s'", omException);
						lastStatus = Status.OrderingServiceFailure;
					}
				} else {
					lastStatus = Status.OrderingServiceFailure;
				}
			} else {
				// Service host unreachable but external host reachable points at the service
				// server; both unreachable points at the local internet connection.
				if (canConnect(Config.get("external.ping.server.url"))) {
					lastStatus = Status.OrderingServiceServerFailure;
				} else {
					lastStatus = Status.InternetConnectionFailure;
				}
			}

			logger.info(String.format("Connection status: '%s'", lastStatus.toString()));
			Log.pop();
		} catch (Exception e) {
			logger.error("", e);
			lastStatus = Status.Error;
		}

		return lastStatus;
	}

	/**
	 * This method should be called to close an upload session.
	 */
	public boolean endUploadSession(final String miscMessage) throws InterruptedException {
		// Sends the session id and the totals gathered by upload(), using the long retry settings;
		// unlike the start calls, a refusal from the service is retried like a transport failure.
		try {
			logger.debug("BookUpload.endUploadSession()");
			if (stub == null) {
				assert false;
				logger.error("Upload session has not been connected.");
				lastStatus = Status.Error;
				return false;
			}

			final EndUploadSessionParam param = new EndUploadSessionParam();
			param.setSessionID(sessionID);
			param.setTotalFiles(totalFiles);
			param.setTotalMegabytes(totalMegabytes);
			param.setTotalTimeInMS(totalTimeMilliSeconds);
			// Derived from the totals, and zero when no upload time was recorded.
			param.setTotalUploadKiloBytesPerSeconds(totalKiloBytesPerSeconds());
			param.setMisc(miscMessage);

			int maxRetryCount = Config.getInt("rm.long.inner.retries");
			int[] retryIntervalsInSec = Config.getIntArray("rm.long.inner.retries.intervals");

			return doWithRetries(maxRetryCount, retryIntervalsInSec, new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "end upload session", true);
						String resultStringBase64 = stub.endUploadSession(paramStringBase64);
						EndUploadSessionResult result = (EndUploadSessionResult) JsonSerializer.decodeReturnValue(resultStringBase64, EndUploadSessionResult.class, logger,
								"end upload session", true);

						// Both a null decode and an isSuccess of false cause another attempt.
						return result != null && result.isSuccess();
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			return false;
		}
	}

	public boolean endSupportUploadSession(final String miscMessage) throws InterruptedException {
		// Same flow as endUploadSession against the support end-session operation, with the same
		// totals and message.
		try {
			logger.debug("BookUpload.endSupportUploadSession()");
			if (stub == null) {
				assert false;
				logger.error("Support Upload session has not been connected.");
				lastStatus = Status.Error;
				return false;
			}

			final EndSupportUploadSessionParam param = new EndSupportUploadSessionParam();
			param.setSessionID(sessionID);
			param.setTotalFiles(totalFiles);
			param.setTotalMegabytes(totalMegabytes);
			param.setTotalTimeInMS(totalTimeMilliSeconds);
			param.setTotalUploadKiloBytesPerSeconds(totalKiloBytesPerSeconds());
			param.setMisc(miscMessage);

			int maxRetryCount = Config.getInt("rm.long.inner.retries");
			int[] retryIntervalsInSec = Config.getIntArray("rm.long.inner.retries.intervals");

			return doWithRetries(maxRetryCount, retryIntervalsInSec, new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "end support upload session", true);
						String resultStringBase64 = stub.endSupportUploadSession(paramStringBase64);
						EndSupportUploadSessionResult result = (EndSupportUploadSessionResult) JsonSerializer.decodeReturnValue(resultStringBase64,
								EndSupportUploadSessionResult.class, logger, "end support upload session", true);

						// A refusal is retried here as well, until the long retry settings are
						// used up.
						return result != null && result.isSuccess();
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			return false;
		}
	}

	public boolean endSharingUploadSession(final String miscMessage) throws InterruptedException {
		// Same flow as endUploadSession against the sharing end-session operation.
		try {
			logger.debug("BookUpload.endSharingUploadSession()");
			if (stub == null) {
				assert false;
				logger.error("Sharing Upload session has not been connected.");
				lastStatus = Status.Error;
				return false;
			}

			final EndSharingUploadSessionParam param = new EndSharingUploadSessionParam();
			param.setSessionID(sessionID);
			param.setTotalFiles(totalFiles);
			param.setTotalMegabytes(totalMegabytes);
			param.setTotalTimeInMS(totalTimeMilliSeconds);
			param.setTotalUploadKiloBytesPerSeconds(totalKiloBytesPerSeconds());
			param.setMisc(miscMessage);

			int maxRetryCount = Config.getInt("rm.long.inner.retries");
			int[] retryIntervalsInSec = Config.getIntArray("rm.long.inner.retries.intervals");

			return doWithRetries(maxRetryCount, retryIntervalsInSec, new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "Calling OrderingService.endSharingUploadSession()", true);
						String resultStringBase64 = stub.endSharingUploadSession(paramStringBase64);
						EndSharingUploadSessionResult result = (EndSharingUploadSessionResult) JsonSerializer.decodeReturnValue(resultStringBase64,
								EndSharingUploadSessionResult.class, logger, "EndSharingUploadSessionResult", true);

						// Success requires a decoded reply that reports success; anything else is
						// retried.
						return result != null && result.isSuccess();
					} catch (Exception e) {
						logger.error("Error calling OrderingService.endUploadSession()", e);
						return false;
					}
				}
			});
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error(String.format("Error in endSharingUploadSession()"), e);
			return false;
		}
	}

	public boolean endViewerUploadSession() throws InterruptedException {
		// Like the other end calls, but it sends no message and uses its own timeout, restored to
		// the normal one in the finally block.
		try {
			logger.debug("BookUpload.endViewerUploadSession()");
			if (stub == null) {
				assert false;
				logger.error("Upload session has not been connected.");
				lastStatus = Status.Error;
				return false;
			}

			// The viewer end call gets a separate configurable timeout from the other end calls.
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.viewer.upload.end.session.timeout.ms"));

			final EndViewerUploadSessionParam param = new EndViewerUploadSessionParam();
			param.setSessionID(sessionID);
			param.setTotalFiles(totalFiles);
			param.setTotalMegabytes(totalMegabytes);
			param.setTotalTimeInMS(totalTimeMilliSeconds);
			param.setTotalUploadKiloBytesPerSeconds(totalKiloBytesPerSeconds());

			int maxRetryCount = Config.getInt("rm.long.inner.retries");
			int[] retryIntervalsInSec = Config.getIntArray("rm.long.inner.retries.intervals");

			return doWithRetries(maxRetryCount, retryIntervalsInSec, new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "end viewer upload session", true);
						String resultStringBase64 = stub.endViewerUploadSession(paramStringBase64);
						EndViewerUploadSessionResult result = (EndViewerUploadSessionResult) JsonSerializer.decodeReturnValue(resultStringBase64,
								EndViewerUploadSessionResult.class, logger, "end viewer upload session", true);

						return result != null && result.isSuccess();
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			return false;
		} finally {
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.normal.timeout.ms"));
		}
	}

	public boolean upload(File uploadSourceDirectory) throws InterruptedException {
		// Uploads every regular file directly inside the directory, ignoring subdirectories, after
		// a started (not continued) session; it stops at the first file that fails.
		try {
			logger.debug("BookUpload.upload()");
			if (stub == null) {
				assert false;
				logger.error("Upload session has not been connected.");
				lastStatus = Status.Error;
				return false;
			}
			
			if (!newUploadSession) {
				assert false;
				logger.error("Upload session has not been started.");
				lastStatus = Status.Error;
				return false;
			}

			ArrayList<File> filesToUpload = new ArrayList<File>();
			// The listing order depends on the file system, which is why the sort below is needed
			// to get a fixed type order.
			for (File file : uploadSourceDirectory.listFiles()) {
				if (file.isFile()) {
					filesToUpload.add(file);
				}
			}

			// the following causes the .json files to be uploaded first, then .txt, then .xml
			Collections.sort(filesToUpload, getFileComparator());

			// The totals are reset inside uploadFiles, so they cover only this directory.
			final boolean success = uploadFiles(filesToUpload);
			return success;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			lastStatus = Status.Error;
			return false;
		}
	}

	/**
	 * Ranks .json before .txt before .xml before all other names; only the sign of the result
	 * matters. Since Collections.sort is stable, ties keep their listing order, e.g. a.xml, b.png,
	 * c.json, d.txt sorts to c.json, d.txt, a.xml, b.png.
	 */
	Comparator<? super File> getFileComparator() {
		return new Comparator<File>() {
			public int compare(File o1, File o2) {
				// Checking the both-match case first keeps the comparison symmetric: json against
				// txt gives -3, txt against json gives 3.
				if (o1.getName().endsWith(".json") && o2.getName().endsWith(".json"))
					return 0;
				if (o1.getName().endsWith(".json"))
					return -3;
				if (o2.getName().endsWith(".json"))
					return 3;
				if (o1.getName().endsWith(".txt") && o2.getName().endsWith(".txt"))
					return 0;
				if (o1.getName().endsWith(".txt"))
					return -2;
				if (o2.getName().endsWith(".txt"))
					return 2;
				if (o1.getName().endsWith(".xml") && o2.getName().endsWith(".xml"))
					return 0;
				if (o1.getName().endsWith(".xml"))
					return -1;
				if (o2.getName().endsWith(".xml"))
					return 1;
				return 0;
			}
		};
	}

	public GetCompletedFilesResult getCompletedFileNames() throws InterruptedException {
		// Precondition failures return a result object with success false and a reason instead of
		// null; null is returned only when all retries fail or an unexpected exception occurs.
		try {
			logger.debug("BookUpload.getCompletedFileNames()");
			if (stub == null) {
				assert false;
				String str = "Upload session has not been connected.";
				logger.error(str);
				lastStatus = Status.Error;
				GetCompletedFilesResult result = new GetCompletedFilesResult();
				result.setFailureReason(str);
				result.setSuccess(false);
				return result;
			}
			if (sessionID == null) {
				assert false;
				String str = "Upload session has not been started or continued.";
				logger.error(str);
				lastStatus = Status.Error;
				GetCompletedFilesResult result = new GetCompletedFilesResult();
				result.setFailureReason(str);
				result.setSuccess(false);
				return result;
			}

			// The session may come from a start or from continueUploadSession; only a non-null
			// sessionID is required.
			final GetCompletedFilesParam param = new GetCompletedFilesParam();
			param.setSessionID(sessionID);

			final GetCompletedFilesResult result[] = new GetCompletedFilesResult[1];

			int maxRetryCount = Config.getInt("rm.short.inner.retries");
			int[] retryIntervalsInSec = Config.getIntArray("rm.short.inner.retries.intervals");

			// The boolean outcome is ignored: result[0] stays null when all attempts fail, and a
			// service reply reporting failure is returned as it is without retrying.
			doWithRetries(maxRetryCount, retryIntervalsInSec, new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "get completed fileNames", true);
						String resultStringBase64 = stub.getCompletedFileNames(paramStringBase64);
						result[0] = (GetCompletedFilesResult) JsonSerializer.decodeReturnValue(resultStringBase64, GetCompletedFilesResult.class, logger, "get completed fileNames",
								true);
						return result[0] != null;
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});

			return result[0];
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			lastStatus = Status.Error;
			return null;
		}
	}

	public boolean continueUpload(File uploadSourceDirectory) throws InterruptedException {
		// Resumes a continued session by skipping files the service already holds, but only if
		// each of them matches a local file byte for byte by MD5; any mismatch aborts before
		// anything is sent.
		try {
			logger.debug("BookUpload.continueUpload()");
			if (stub == null) {
				assert false;
				logger.error("Upload session has not been connected.");
				lastStatus = Status.Error;
				return false;
			}

			// A session that was started rather than continued is rejected here, even with a valid
			// sessionID.
			if (!continuedUploadSession) {
				logger.error("Upload session has not been initiated as a continued upload session.");
				lastStatus = Status.Error;
				return false;
			}

			// Also checks stub and sessionID again; a null result means the service could not be
			// reached and nothing is uploaded.
			GetCompletedFilesResult completedFilesResult = getCompletedFileNames();

			if (completedFilesResult == null)
				return false;

			ArrayList<File> filesToUpload = new ArrayList<File>();
			for (File file : uploadSourceDirectory.listFiles()) {
				if (file.isFile()) {
					filesToUpload.add(file);
				}
			}

			// Exclude files that have already been completed:
			assert completedFilesResult.getCompletedFileNames().length == completedFilesResult.getCompletedFileMD5s().length;

			ArrayList<File> completedFiles = new ArrayList<File>();
			// For example, if the service lists page1.json with hash H, a local page1.json hashing
			// to H is skipped, a different hash stops with CannotContinueUpload, and a missing
			// local file stops the same way.
			for (int i = 0; i < completedFilesResult.getCompletedFileNames().length; i++) {
				String fileName = completedFilesResult.getCompletedFileNames()[i];
				File file = new File(uploadSourceDirectory, fileName);

				if (file.exists()) {
					// Hashes the whole local file, so resuming costs a full read of every
					// completed file.
					MessageDigest md5 = Security.createMD5(file);
					String md5String = Security.messageDigestToHexString(md5);
					if (md5String.equals(completedFilesResult.getCompletedFileMD5s()[i])) {
						logger.info(String.format("The OrderingService reports the following file as being already uploaded: '%s', skipping...", fileName));
						completedFiles.add(file);
					} else {
						logger.info(String.format("Cannot continue upload! The file '%s' differs from that on the server", file.getName()));
						lastStatus = Status.CannotContinueUpload;
						return false;
					}
				} else {
					logger.info(String.format("Cannot continue upload! The file '%s' is present on the server, but not in the client.", file.getName()));
					lastStatus = Status.CannotContinueUpload;
					return false;
				}
			}

			// Entries are built as new File(directory, name), the same form listFiles returns, so
			// removeAll can match them by path; the remaining files are uploaded in listing order,
			// without the type sort upload(File) applies.
			filesToUpload.removeAll(completedFiles);

			final boolean success = uploadFiles(filesToUpload);
			return success;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			lastStatus = Status.Error;
			return false;
		}
	}
	
	public CreateShoppingCartResult createShoppingCart(String cartID) throws InterruptedException {
		// Asks the service to turn the current session into a shopping cart; the session id is
		// checked before the stub, so a missing session returns null without changing lastStatus.
		try {
			if (sessionID == null) {
				assert false;
				String str = "Upload session has not been started or continued.";
				logger.error(str);
				return null;
			}

			logger.debug("BookUpload.createShoppingCart()");
			if (stub == null) {
				assert false;
				logger.error("Upload session has not been connected.");
				lastStatus = Status.Error;
				return null;
			}

			// the Axis client timeout is one minute longer than the timeout passed to the web service
			final int timeoutAxisMS = (5 * 60 * 1000) + (1 * 60 * 1000);
			final int timeoutWebServiceMS = (5 * 60 * 1000);
			axisClientOptions.setTimeOutInMilliSeconds(timeoutAxisMS);

			final CreateShoppingCartParam param = new CreateShoppingCartParam();
			param.setSessionID(sessionID);
			param.setCartID(cartID);
			param.setTimeoutMS(timeoutWebServiceMS);

			final CreateShoppingCartResult result[] = new CreateShoppingCartResult[1];

			// One inner retry after 120 seconds, so two attempts per global round.
			int maxRetryCount = 1;
			int[] retryIntervalsInSec = { 120};

			doWithRetries(maxRetryCount, retryIntervalsInSec, new IRetryable() {
				public boolean execute() {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "create shopping cart", true);
						String resultStringBase64 = stub.createShoppingCart(paramStringBase64);
						result[0] = (CreateShoppingCartResult) JsonSerializer.decodeReturnValue(resultStringBase64, CreateShoppingCartResult.class, logger,
								"create shopping cart", true);
						// A refusal is retried too; after the last attempt the method returns
						// whatever the final decode gave, which may be a failed result or null.
						return result[0] != null && result[0].isSuccess();
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});

			return result[0];
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			lastStatus = Status.Error;
			return null;
		} finally {
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.normal.timeout.ms"));
		}
	}

	/**
	 * Returns false when there was nothing to disconnect, but still resets, so the object is ready
	 * for a new connect() either way.
	 */
	public boolean disconnect() {
		try {
			logger.debug("BookUpload.disconnect()");
			if (stub == null) {
				reset();
				return false;
			}

			boolean result;
			try {
				// Transport first, then the service client, then the stub; an AxisFault from any
				// step skips the rest but still leads to the reset below.
				stub._getServiceClient().cleanupTransport();
				stub._getServiceClient().cleanup();
				stub.cleanup();
				result = true;
			} catch (AxisFault e) {
				logger.error("Error disconnecting ordering web service");
				result = false;
			}

			reset();

			logger.debug("lastStatus: " + lastStatus);
			return result;
		} catch (Exception e) {
			logger.error(String.format("Error in disconnect("), e);
			lastStatus = Status.Error;
			return false;
		}
	}

	/**
	 * Unlike init(), it also puts lastStatus back to Disconnected; the transfer totals are kept.
	 */
	private void reset() {
		stub = null;
		axisClientOptions = null;
		sessionID = null;
		newUploadSession = false;
		continuedUploadSession = false;
		lastStatus = Status.Disconnected;
	}

	public boolean uploadFiles(File[] files) throws InterruptedException {
		// Uploads the files in array order under their own names and stops at the first failure,
		// so later files are not attempted and the totals cover only the files before it.
		try {
			logger.debug("BookUpload.uploadFiles()");
			// Totals are zeroed here, so the end*Session calls report only the most recent batch.
			this.totalFiles = 0;
			this.totalTimeMilliSeconds = 0;
			this.totalMegabytes = 0;

			logger.info("Starting upload");
			// This local count shadows the field of the same name: the field is incremented by
			// upload() per accepted file, while this one numbers the progress messages and the
			// final log line.
			int totalFiles = 0;
			for (File file : files) {
				// The localized pattern gets a 1-based index and the batch size, e.g. the third of
				// five files gives 3 and 5.
				String operationMessage = String.format(Resource.BUNDLE.getString("TRANSFERRING_FILE_OPERATION_MESSAGE"), totalFiles + 1, files.length);

				if (!uploadFile(file, operationMessage)) {
					logger.error(String.format("Error uploading file '%s'", file.getName()));
					logger.debug("lastStatus: " + lastStatus);
					return false;
				}
				totalFiles++;
			}

			logger.info(String.format("Upload complete! %d files, %.2f MB in %.2f s --> %.2f kB/s", totalFiles, totalMegabytes, totalTimeMilliSeconds / 1000.0,
					totalKiloBytesPerSeconds()));

			logger.debug("lastStatus: " + lastStatus);
			return true;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error(String.format("Error in uploadFiles()"), e);
			return false;
		}
	}

	/**
	 * Converts to an array and delegates, so the list's iteration order becomes the upload order.
	 */
	public boolean uploadFiles(List<File> files) throws InterruptedException {
		return uploadFiles(files.toArray(new File[files.size()]));
	}

	/**
	 * When uploading this files, this method will use the file's name as the
	 * remote name. The remote directory used depends on the service
	 * configuration.
	 * 
	 * @param file
	 * @return
	 */
	public boolean uploadFile(File file, String operationMessage) throws InterruptedException {
		// The remote name is the local file name and no remote directory is given.
		return uploadFile(file, file.getName(), null, operationMessage);
	}

	/*
	 * This method upload the give file to the remote file and directory given.
	 * the remoteDirectoryName may be null.
	 */
	public boolean uploadFile(File file, String remoteFileName, String remoteDirectoryName, String operationMessage) throws InterruptedException {
		logger.debug("BookUpload.uploadFile() : " + file.getPath());
		// The MD5 is computed from the whole file before the transfer starts, so the file is read
		// once for the hash and again while sending.
		FileDataSource fileDataSource = new FileDataSource(file);
		String md5 = Security.messageDigestToHexString(Security.createMD5(file));
		return upload(file.getName(), fileDataSource, file.length(), md5, remoteFileName, remoteDirectoryName, operationMessage);
	}

	/**
	 * This method uploads the given bytes to the remote file given.
	 * 
	 * @param bytes
	 * @param fileName
	 * @param operationMessage
	 */

	public boolean uploadBytes(byte[] bytes, String fileName, String operationMessage) throws InterruptedException {
		// The bytes are hashed and sent as a file whose remote name equals fileName, with no
		// remote directory.
		ByteArrayDataSource dataSource = new ByteArrayDataSource(bytes);
		String md5 = Security.messageDigestToHexString(Security.createMD5(bytes));
		return upload(fileName, dataSource, bytes.length, md5, fileName, null, operationMessage);
	}

	/**
	 * This method uploads a string, encoded as UTF-8, as a file with the given name
	 * 
	 * @param text
	 * @param fileName
	 * @param operationMessage
	 * @return
	 * @throws InterruptedException
	 */
	public boolean uploadString(String text, final String fileName, String operationMessage) throws InterruptedException {
		// The text is sent as its UTF-8 bytes; encoding and upload errors other than interruption
		// are logged and reported as false.
		try {
			byte[] textBytes = text.getBytes("UTF-8");
			return uploadBytes(textBytes, fileName, operationMessage);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("", e);
			return false;
		}
	}

	/**
	 * Shared path of all upload variants: requires a connected stub and a session id, sends the
	 * data with its MD5 under the long retry settings, and adds each accepted file to the totals.
	 */
	private boolean upload(String dataFileName, DataSource dataSource, long dataLength, String md5, String remoteFileName, String remoteDirectoryName, String operationMessage)
			throws InterruptedException {
		assert stub != null;
		assert sessionID != null;
		boolean success = false;

		try {
			// Large transfers get their own timeout, restored in the finally block after success,
			// failure or interruption.
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.file.upload.timeout.ms"));

			// Passing this class as the monitor routes progress through setProgressInfo to the
			// outer monitor.
			final MonitoredDataHandler dataHandler = new MonitoredDataHandler(dataSource, dataLength, this, operationMessage);
			// A null remote name falls back to the local data name.
			final String fileName = remoteFileName == null ? dataFileName : remoteFileName;

			final UploadFileParam param = new UploadFileParam();
			param.setFilename(fileName);
			param.setDirectory(remoteDirectoryName);
			param.setMD5(md5);
			param.setSessionID(sessionID);

			int maxRetryCount = Config.getInt("rm.long.inner.retries");
			int[] retryIntervalsInSec = Config.getIntArray("rm.long.inner.retries.intervals");

			success = doWithRetries(maxRetryCount, retryIntervalsInSec, new IRetryable() {
				public boolean execute() throws InterruptedException {
					try {
						String paramStringBase64 = JsonSerializer.encodeParam(param, logger, "upload file: '" + dataFileName + "' remote name: '" + fileName + "'", true);
						Stopwatch stopwatch = new Stopwatch();
						// The stopwatch covers both the attachment transfer and the service's
						// reply, so the measured speed includes server processing time.
						String resultStringBase64 = stub.uploadFile(paramStringBase64, dataHandler);

						// writeTo swallows write exceptions, so this flag is the only way to learn
						// of an interruption; throwing InterruptedException here passes through
						// doWithRetries and ends every retry.
						if (dataHandler.hasBeenInterrupted) {
							lastStatus = Status.Interrupted;
							throw new InterruptedException();
						} else {
							// The completed report is sent before the service's reply is checked,
							// so progress can show completion for an attempt that is about to be
							// retried.
							dataHandler.finished();
						}

						stopwatch.stop();

						UploadFileResult result = (UploadFileResult) JsonSerializer.decodeReturnValue(resultStringBase64, UploadFileResult.class, logger, "Upload file ", true);

						// A refused or undecodable reply makes the attempt fail, and the same data
						// is sent again on the next try.
						if (result == null || !result.isSuccess()) {
							logger.info(String.format("Error uploading file '%s', md5='%s', failure reason: %s", dataFileName, md5,
									result == null ? "result string is empty" : result.getFailureReason()));
							return false;
						}

						double elapsedTimeMilliSeconds = stopwatch.elapsed();
						double megabytes = dataLength / 1024.0 / 1024.0;
						// For example 2,097,152 bytes is 2.0 MB; sent in 1000 ms it gives 2.0 *
						// 1000 / 1000 * 1024 = 2048 kB/s, a figure used only in the log.
						double kiloBytesPerSec = megabytes * 1000.0 / elapsedTimeMilliSeconds * 1024.0;

						logger.info(String.format("Uploaded file '%s', md5='%s', %.4fMB in %.2fms --> %.2f kB/s", dataFileName, md5, megabytes, elapsedTimeMilliSeconds, kiloBytesPerSec));

						// Totals change only for accepted files, so failed attempts do not inflate
						// the statistics sent when the session ends.
						totalFiles++;
						totalTimeMilliSeconds += elapsedTimeMilliSeconds;
						totalMegabytes += megabytes;

						return true;
					} catch (InterruptedException e) {
						throw e;
					} catch (Exception e) {
						logger.error("", e);
						return false;
					}
				}
			});
		} finally {
			axisClientOptions.setTimeOutInMilliSeconds(Config.getInt("rm.normal.timeout.ms"));
		}

		return success;
	}

	/**
	 * Returns true when a link to the URL can be opened within three seconds; a malformed URL or a
	 * refused or timed-out connection gives false.
	 */
	private boolean canConnect(String url) {
		try {
			URL u = new URL(url);
			URLConnection connection = u.openConnection();
			// Only the connect phase is bounded; no data is read, so no read timeout is needed.
			connection.setConnectTimeout(3000);
			if (DETAILED_LOG)
				logger.info(String.format("Trying to connect to '%s'", url));
			else
				logger.info("Trying to connect ...");
			connection.connect();
			if (DETAILED_LOG)
				logger.info(String.format("Success connecting to '%s'", url));
			else
				logger.info("Success connecting to '%s'");
			return true;
		} catch (IOException e) {
			if (DETAILED_LOG)
				logger.error(String.format("Failed connecting to '%s': %s", url, e.toString()));
			else
				logger.error("Failed connecting to '%s': %s");
			return false;
		}
	}

	private double totalKiloBytesPerSeconds() {
		// Converts MB per millisecond to kB per second, e.g. 10 MB in 5000 ms gives 10 * 1000 /
		// 5000 * 1024 = 2048; zero elapsed time gives 0 instead of dividing by zero.
		return totalTimeMilliSeconds > 0 ? totalMegabytes * 1000.0 / totalTimeMilliSeconds * 1024.0 : 0;
	}

	/**
	 * Two nested loops: each global round makes up to maxRetryCount + 1 attempts, and up to
	 * rm.global.retries + 1 rounds run, so with 2 inner retries and 1 global retry there are at
	 * most 6 attempts. Returns true on the first success, false when all rounds fail, and throws
	 * InterruptedException when an attempt was interrupted.
	 */
	private boolean doWithRetries(int maxRetryCount, int[] retryIntervalsInSec, IRetryable operation) throws InterruptedException {
		// The global interval array must hold at least rm.global.retries entries, one per pause
		// between rounds.
		int[] globalRetryIntervals = Config.getIntArray("rm.global.retries.intervals");
		int maxGlobalRetryCount = Config.getInt("rm.global.retries");
		boolean operationHasBeenInterrupted = false;
		int globalRetryCount = 0;
		
		while (true) {
			// With rm.global.retries of 1, round 1 is not the last and round 2 is, so the whole
			// inner sequence runs twice.
			boolean lastGlobalRetry = ++globalRetryCount > maxGlobalRetryCount;
			int retryCount = 0;
			
			while (true) {
				// With maxRetryCount of 2, attempts 1 and 2 are followed by a pause and attempt 3
				// is the last try of the round.
				boolean lastTry = ++retryCount > maxRetryCount;
				boolean success = false;
				
				try {
					success = operation.execute();
					// Thread.interrupted() also clears the flag, and an interrupt seen here
					// overrides a successful attempt, so the caller gets an InterruptedException
					// instead of true.
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
				} catch (InterruptedException ex) {
					// Breaking out skips both the remaining inner attempts and the pause between
					// rounds.
					operationHasBeenInterrupted = true;
					break;
				}
				
				if (success)
					return true; // the operation was executed correctly
				
				if (!lastTry) {
					// After the n-th failed attempt the n-th interval is used, e.g. intervals {5,
					// 10} sleep 5 s after the first failure and 10 s after the second.
					int sleepTimeInSeconds = retryIntervalsInSec[retryCount-1];
					logger.error(String.format("Operation retry #%d. Waiting %d second%s", retryCount, sleepTimeInSeconds, sleepTimeInSeconds > 1 ? "s" : ""));
					Thread.sleep(sleepTimeInSeconds * 1000);
				} else {
					// there will be no more retries. Why have failed?
					logger.error("Last try... Investigating connection problem");
					// Records a diagnosis in lastStatus once per round, after the round's last
					// failed try; the result is not used to stop retrying.
					investigateConnectionProblem();
				}
				
				if (lastTry)
					break;
			}
			
			// An interrupted round goes straight to the throw below without pausing or starting
			// another round.
			if (!operationHasBeenInterrupted) {
				if (!lastGlobalRetry) {
					// Pauses between rounds use the global intervals, e.g. after round 1 the first
					// entry.
					int sleepTimeInSeconds = globalRetryIntervals[globalRetryCount-1];
					logger.error(String.format("Loop retry #%d. Waiting %d second%s", globalRetryCount, sleepTimeInSeconds, sleepTimeInSeconds > 1 ? "s" : ""));
					Thread.sleep(sleepTimeInSeconds * 1000);
				}

				if (!lastGlobalRetry)
					continue;
			}
			
			// Reached after the last round has failed or after an interruption.
			if (operationHasBeenInterrupted)
				throw new InterruptedException();
			else
				return false;
		}
	}


}
