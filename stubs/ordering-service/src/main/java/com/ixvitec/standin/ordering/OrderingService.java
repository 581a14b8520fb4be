/*
 * STAND-IN: not the vendor's ordering web service, which can't be had. A plain replacement that runs
 * on this machine and does the work the program relies on: upload sessions (order, sharing, viewer,
 * support), files kept per session in a folder and checked against their MD5, completed-file lists
 * for resumed uploads, and shopping carts that list the uploaded projects. It takes no payment: every
 * cart stays unpaid. Each operation takes and answers the Base64 of a JSON bean (JsonSerializer), as
 * the program's OrderingServiceStub sends them; OrderingServiceStandIn puts it on HTTP.
 */
package com.ixvitec.standin.ordering;

import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Security;
import com.ixvitec.ws.WebServiceResult;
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
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.activation.DataHandler;

import org.apache.log4j.Logger;

public class OrderingService {
	private static Logger logger = Logger.getLogger(OrderingService.class);

	/** Size and JPEG quality asked of the page images of sharing and viewer sessions. */
	static final int PAGE_IMAGES_WIDTH = 1024;
	static final int PAGE_IMAGES_HEIGHT = 768;
	static final float PAGE_IMAGES_QUALITY = 0.85f;

	/** The kinds of upload session; each keeps its sessions in a sub-folder of that name. */
	public enum Kind {
		orders, sharing, viewer, support
	}

	/** One upload session: its folder and what the client told about it. Saved as <id>.json next to the folder. */
	static class Session {
		String sessionID;
		Kind kind;
		String projectName;
		int pageCount;
		String clientEmail;
		String sharingKind;
		String viewerHash;
		String userName;
		String started;
		String ended;
		int totalFiles;
		double totalMegabytes;
		double totalTimeInMS;
		double totalUploadKiloBytesPerSeconds;
		String misc;
	}

	/** A shopping cart: the order sessions in it. Nothing is ever paid here. */
	static class Cart {
		String cartID;
		List<String> sessionIDs = new ArrayList<String>();
		boolean paid = false;
		String created;
	}

	private final File dataDir;
	private final String baseURL;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, Cart> carts = new ConcurrentHashMap<String, Cart>();

	/**
	 * @param dataDir the folder that receives the sessions (dataDir/<kind>/<sessionID>/)
	 * @param baseURL where the pages of this stand-in are served, e.g. http://127.0.0.1:8742/
	 */
	public OrderingService(File dataDir, String baseURL) {
		this.dataDir = dataDir;
		this.baseURL = baseURL;
	}

	public File getDataDir() {
		return dataDir;
	}

	/** The folder of a session, or null for an unknown session. */
	public File getSessionFolder(String sessionID) {
		Session session = findSession(sessionID);
		return session == null ? null : sessionFolder(session);
	}

	// ---------------------------------------------------------------------------------------
	// Operations
	// ---------------------------------------------------------------------------------------

	public String ping() {
		return encode("ping", String.format("OrderingService stand-in on %s, %s", baseURL, new Date()));
	}

	public String startUploadSession(String paramBase64) {
		StartUploadSessionParam param = decode(paramBase64, StartUploadSessionParam.class, "startUploadSession");
		StartUploadSessionResult result = new StartUploadSessionResult();
		if (param == null) {
			return fail("startUploadSession", result, "The param could not be read");
		}
		if (param.getProjectName() == null || param.getProjectName().trim().isEmpty()) {
			return fail("startUploadSession", result, "No project name");
		}
		Session session = newSession(Kind.orders);
		session.projectName = param.getProjectName();
		session.pageCount = param.getPageCount();
		session.clientEmail = param.getClientEmail();
		if (!save(session)) {
			return fail("startUploadSession", result, "The session folder could not be made");
		}
		result.setSessionID(session.sessionID);
		result.setSuccess(true);
		return encode("startUploadSession", result);
	}

	public String continueUploadSession(String paramBase64) {
		ContinueUploadSessionParam param = decode(paramBase64, ContinueUploadSessionParam.class, "continueUploadSession");
		ContinueUploadSessionResult result = new ContinueUploadSessionResult();
		Session session = param == null ? null : findSession(param.getSessionID());
		if (session == null || session.kind != Kind.orders) {
			return fail("continueUploadSession", result, "Unknown upload session");
		}
		if (session.ended != null) {
			return fail("continueUploadSession", result, "The upload session has already ended");
		}
		result.setSessionID(session.sessionID);
		result.setSuccess(true);
		return encode("continueUploadSession", result);
	}

	public String getCompletedFileNames(String paramBase64) {
		GetCompletedFilesParam param = decode(paramBase64, GetCompletedFilesParam.class, "getCompletedFileNames");
		GetCompletedFilesResult result = new GetCompletedFilesResult();
		Session session = param == null ? null : findSession(param.getSessionID());
		if (session == null) {
			return fail("getCompletedFileNames", result, "Unknown upload session");
		}
		List<String> names = new ArrayList<String>();
		List<String> md5s = new ArrayList<String>();
		File[] files = sessionFolder(session).listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				names.add(file.getName());
				md5s.add(Security.messageDigestToHexString(Security.createMD5(file)));
			}
		}
		result.setCompletedFileNames(names.toArray(new String[0]));
		result.setCompletedFileMD5s(md5s.toArray(new String[0]));
		result.setSuccess(true);
		return encode("getCompletedFileNames", result);
	}

	/**
	 * Stores the data as directory/filename inside the session folder. The file is kept only when
	 * its MD5 equals the one in the param; an existing file of that name is replaced.
	 */
	public String uploadFile(String paramBase64, DataHandler data) {
		UploadFileParam param = decode(paramBase64, UploadFileParam.class, "uploadFile");
		UploadFileResult result = new UploadFileResult();
		Session session = param == null ? null : findSession(param.getSessionID());
		if (session == null) {
			return fail("uploadFile", result, "Unknown upload session");
		}
		if (session.ended != null) {
			return fail("uploadFile", result, "The upload session has already ended");
		}
		if (data == null) {
			return fail("uploadFile", result, "No file data came with the request");
		}
		File folder = sessionFolder(session);
		String relativePath = param.getDirectory() == null ? param.getFilename() : param.getDirectory() + "/" + param.getFilename();
		File target = new File(folder, relativePath);
		if (!isInside(folder, target) || target.equals(folder)) {
			return fail("uploadFile", result, "Invalid file name: " + relativePath);
		}
		File part = new File(target.getParentFile(), target.getName() + ".part");
		try {
			Files.createDirectories(target.getParentFile().toPath());
			try (InputStream in = data.getInputStream()) {
				Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			String md5 = Security.messageDigestToHexString(Security.createMD5(part));
			if (!md5.equalsIgnoreCase(param.getMD5())) {
				Files.delete(part.toPath());
				return fail("uploadFile", result, String.format("MD5 mismatch for '%s': received %s, expected %s", relativePath, md5, param.getMD5()));
			}
			Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error("Error storing " + target, e);
			part.delete();
			return fail("uploadFile", result, "The file could not be stored: " + e);
		}
		logger.info(String.format("Stored %s (%d bytes) in %s session %s", relativePath, target.length(), session.kind, session.sessionID));
		result.setSuccess(true);
		return encode("uploadFile", result);
	}

	public String endUploadSession(String paramBase64) {
		EndUploadSessionParam param = decode(paramBase64, EndUploadSessionParam.class, "endUploadSession");
		EndUploadSessionResult result = new EndUploadSessionResult();
		if (param == null) {
			return fail("endUploadSession", result, "The param could not be read");
		}
		String failure = end(Kind.orders, param.getSessionID(), param.getTotalFiles(), param.getTotalMegabytes(), param.getTotalTimeInMS(),
				param.getTotalUploadKiloBytesPerSeconds(), param.getMisc());
		return failure == null ? succeed("endUploadSession", result) : fail("endUploadSession", result, failure);
	}

	/**
	 * Puts an ended order session in a new cart (no cartID) or in the cart named. The answer is the
	 * cart and its page, which shows the cart as unpaid.
	 */
	public String createShoppingCart(String paramBase64) {
		CreateShoppingCartParam param = decode(paramBase64, CreateShoppingCartParam.class, "createShoppingCart");
		CreateShoppingCartResult result = new CreateShoppingCartResult();
		Session session = param == null ? null : findSession(param.getSessionID());
		if (session == null || session.kind != Kind.orders) {
			return fail("createShoppingCart", result, "Unknown upload session");
		}
		if (session.ended == null) {
			return fail("createShoppingCart", result, "The upload session has not ended");
		}
		Cart cart;
		if (param.getCartID() == null) {
			cart = new Cart();
			cart.cartID = UUID.randomUUID().toString();
			cart.created = new Date().toString();
			carts.put(cart.cartID, cart);
		} else {
			cart = carts.get(param.getCartID());
			if (cart == null) {
				return fail("createShoppingCart", result, "Unknown shopping cart: " + param.getCartID());
			}
		}
		synchronized (cart) {
			if (!cart.sessionIDs.contains(session.sessionID)) {
				cart.sessionIDs.add(session.sessionID);
			}
		}
		writeJson(new File(new File(dataDir, "carts"), cart.cartID + ".json"), cart);
		result.setShoppingCartID(cart.cartID);
		result.setShoppingCartURL(baseURL + "cart/" + cart.cartID);
		return succeed("createShoppingCart", result);
	}

	public String startSharingUploadSession(String paramBase64) {
		StartSharingUploadSessionParam param = decode(paramBase64, StartSharingUploadSessionParam.class, "startSharingUploadSession");
		StartSharingUploadSessionResult result = new StartSharingUploadSessionResult();
		if (param == null || param.getSharingKind() == null) {
			return fail("startSharingUploadSession", result, "The param could not be read");
		}
		Session session = newSession(Kind.sharing);
		session.sharingKind = param.getSharingKind().name();
		if (!save(session)) {
			return fail("startSharingUploadSession", result, "The session folder could not be made");
		}
		result.setSessionID(session.sessionID);
		result.setDesiredPageImagesWidth(PAGE_IMAGES_WIDTH);
		result.setDesiredPageImagesHeight(PAGE_IMAGES_HEIGHT);
		result.setDesiredPageImagesQuality(PAGE_IMAGES_QUALITY);
		result.setSharingURL(pageURL(session));
		return succeed("startSharingUploadSession", result);
	}

	/** Ends the session and unpacks the uploaded zips of page images, which its page then shows. */
	public String endSharingUploadSession(String paramBase64) {
		EndSharingUploadSessionParam param = decode(paramBase64, EndSharingUploadSessionParam.class, "endSharingUploadSession");
		EndSharingUploadSessionResult result = new EndSharingUploadSessionResult();
		if (param == null) {
			return fail("endSharingUploadSession", result, "The param could not be read");
		}
		String failure = end(Kind.sharing, param.getSessionID(), param.getTotalFiles(), param.getTotalMegabytes(), param.getTotalTimeInMS(),
				param.getTotalUploadKiloBytesPerSeconds(), param.getMisc());
		if (failure == null) {
			failure = unzipPages(findSession(param.getSessionID()));
		}
		return failure == null ? succeed("endSharingUploadSession", result) : fail("endSharingUploadSession", result, failure);
	}

	/**
	 * Opens a viewer session. A known viewerHash fills that viewer again; otherwise the viewer gets a
	 * new hash. There are no accounts here: the user name is only recorded.
	 */
	public String startViewerUploadSession(String paramBase64) {
		StartViewerUploadSessionParam param = decode(paramBase64, StartViewerUploadSessionParam.class, "startViewerUploadSession");
		StartViewerUploadSessionResult result = new StartViewerUploadSessionResult();
		if (param == null) {
			return fail("startViewerUploadSession", result, "The param could not be read");
		}
		Session session = newSession(Kind.viewer);
		String hash = param.getViewerHash();
		session.viewerHash = hash != null && hash.matches("[A-Za-z0-9-]{1,64}") ? hash : UUID.randomUUID().toString();
		session.userName = param.getUserName();
		if (!save(session)) {
			return fail("startViewerUploadSession", result, "The session folder could not be made");
		}
		result.setSessionID(session.sessionID);
		result.setDesiredPageImagesWidth(PAGE_IMAGES_WIDTH);
		result.setDesiredPageImagesHeight(PAGE_IMAGES_HEIGHT);
		result.setDesiredPageImagesQuality(PAGE_IMAGES_QUALITY);
		result.setViewerURL(pageURL(session));
		return succeed("startViewerUploadSession", result);
	}

	public String endViewerUploadSession(String paramBase64) {
		EndViewerUploadSessionParam param = decode(paramBase64, EndViewerUploadSessionParam.class, "endViewerUploadSession");
		EndViewerUploadSessionResult result = new EndViewerUploadSessionResult();
		if (param == null) {
			return fail("endViewerUploadSession", result, "The param could not be read");
		}
		String failure = end(Kind.viewer, param.getSessionID(), param.getTotalFiles(), param.getTotalMegabytes(), param.getTotalTimeInMS(),
				param.getTotalUploadKiloBytesPerSeconds(), null);
		return failure == null ? succeed("endViewerUploadSession", result) : fail("endViewerUploadSession", result, failure);
	}

	public String startSupportUploadSession(String paramBase64) {
		StartSupportUploadSessionParam param = decode(paramBase64, StartSupportUploadSessionParam.class, "startSupportUploadSession");
		StartSupportUploadSessionResult result = new StartSupportUploadSessionResult();
		if (param == null) {
			return fail("startSupportUploadSession", result, "The param could not be read");
		}
		Session session = newSession(Kind.support);
		session.clientEmail = param.getClientEmail();
		if (!save(session)) {
			return fail("startSupportUploadSession", result, "The session folder could not be made");
		}
		result.setSessionID(session.sessionID);
		return succeed("startSupportUploadSession", result);
	}

	public String endSupportUploadSession(String paramBase64) {
		EndSupportUploadSessionParam param = decode(paramBase64, EndSupportUploadSessionParam.class, "endSupportUploadSession");
		EndSupportUploadSessionResult result = new EndSupportUploadSessionResult();
		if (param == null) {
			return fail("endSupportUploadSession", result, "The param could not be read");
		}
		String failure = end(Kind.support, param.getSessionID(), param.getTotalFiles(), param.getTotalMegabytes(), param.getTotalTimeInMS(),
				param.getTotalUploadKiloBytesPerSeconds(), param.getMisc());
		return failure == null ? succeed("endSupportUploadSession", result) : fail("endSupportUploadSession", result, failure);
	}

	// ---------------------------------------------------------------------------------------
	// Pages (served by OrderingServiceStandIn)
	// ---------------------------------------------------------------------------------------

	/** The cart page: its projects and files, and that it is unpaid. Null for an unknown cart. */
	public String cartPage(String cartID) {
		Cart cart = cartID == null ? null : carts.get(cartID);
		if (cart == null) {
			return null;
		}
		StringBuilder rows = new StringBuilder();
		synchronized (cart) {
			for (String sessionID : cart.sessionIDs) {
				Session session = findSession(sessionID);
				File[] files = sessionFolder(session).listFiles(File::isFile);
				long bytes = 0;
				for (File file : files == null ? new File[0] : files) {
					bytes += file.length();
				}
				rows.append(String.format("<tr><td>%s</td><td>%d</td><td>%d</td><td>%.2f MB</td><td>%s</td><td><a href=\"%s\">%s</a></td></tr>%n",
						html(session.projectName), session.pageCount, files == null ? 0 : files.length, bytes / 1024.0 / 1024.0, html(session.clientEmail),
						pageURL(session), session.sessionID));
			}
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Shopping cart</title></head><body>\n"
				+ "<h1>Shopping cart</h1>\n<p>Cart " + cart.cartID + ", created " + html(cart.created) + "</p>\n"
				+ "<table border=\"1\"><tr><th>Project</th><th>Pages</th><th>Files</th><th>Size</th><th>E-mail</th><th>Upload session</th></tr>\n"
				+ rows + "</table>\n"
				+ "<p><strong>Payment status: " + (cart.paid ? "paid" : "unpaid") + "</strong></p>\n"
				+ "<p>This is the stand-in of the ordering service on this machine. It takes no payment: the order stays unpaid and nothing is printed.</p>\n"
				+ "</body></html>\n";
	}

	/** The page of a session: the files that arrived, with the images shown. Null for an unknown session. */
	public String sessionPage(Kind kind, String sessionID) {
		Session session = findSession(sessionID);
		if (session == null || session.kind != kind) {
			return null;
		}
		File folder = sessionFolder(session);
		List<String> names = new ArrayList<String>();
		listFiles(folder, "", names);
		StringBuilder body = new StringBuilder();
		for (String name : names) {
			String lower = name.toLowerCase();
			if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
				body.append("<p><img src=\"").append(html(name)).append("\" width=\"512\" alt=\"").append(html(name)).append("\"><br>").append(html(name)).append("</p>\n");
			} else {
				body.append("<p><a href=\"").append(html(name)).append("\">").append(html(name)).append("</a></p>\n");
			}
		}
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + kind + " " + sessionID + "</title></head><body>\n"
				+ "<h1>" + kind + " session " + sessionID + (session.ended == null ? " (still uploading)" : "") + "</h1>\n"
				+ (names.isEmpty() ? "<p>No file has arrived.</p>\n" : body.toString()) + "</body></html>\n";
	}

	/** A file of a session, or null when there is none of that name inside the session folder. */
	public File sessionFile(Kind kind, String sessionID, String relativePath) {
		Session session = findSession(sessionID);
		if (session == null || session.kind != kind) {
			return null;
		}
		File folder = sessionFolder(session);
		File file = new File(folder, relativePath);
		return isInside(folder, file) && file.isFile() ? file : null;
	}

	// ---------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------

	private Session newSession(Kind kind) {
		Session session = new Session();
		session.sessionID = UUID.randomUUID().toString();
		session.kind = kind;
		session.started = new Date().toString();
		sessions.put(session.sessionID, session);
		return session;
	}

	/** A session of this run, or one saved by an earlier run of the stand-in in the same folder. */
	private Session findSession(String sessionID) {
		if (sessionID == null || !sessionID.matches("[0-9a-f-]{36}")) {
			return null;
		}
		Session session = sessions.get(sessionID);
		if (session != null) {
			return session;
		}
		for (Kind kind : Kind.values()) {
			File saved = new File(new File(dataDir, kind.name()), sessionID + ".json");
			if (saved.isFile()) {
				try {
					session = JsonSerializer.fromJSON(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8), Session.class);
				} catch (IOException e) {
					logger.error("Cannot read " + saved, e);
				}
				if (session != null) {
					sessions.put(sessionID, session);
				}
				return session;
			}
		}
		return null;
	}

	private File sessionFolder(Session session) {
		return new File(new File(dataDir, session.kind.name()), session.sessionID);
	}

	private String pageURL(Session session) {
		return baseURL + session.kind.name() + "/" + session.sessionID + "/";
	}

	private boolean save(Session session) {
		File folder = sessionFolder(session);
		return (folder.isDirectory() || folder.mkdirs()) && writeJson(new File(folder.getParentFile(), session.sessionID + ".json"), session);
	}

	/** Records the totals and closes the session; the failure reason, or null. */
	private String end(Kind kind, String sessionID, int totalFiles, double totalMegabytes, double totalTimeInMS, double kiloBytesPerSecond, String misc) {
		Session session = findSession(sessionID);
		if (session == null || session.kind != kind) {
			return "Unknown upload session";
		}
		if (session.ended == null) {
			session.ended = new Date().toString();
			session.totalFiles = totalFiles;
			session.totalMegabytes = totalMegabytes;
			session.totalTimeInMS = totalTimeInMS;
			session.totalUploadKiloBytesPerSeconds = kiloBytesPerSecond;
			session.misc = misc;
			if (!save(session)) {
				return "The session could not be saved";
			}
		}
		logger.info(String.format("%s session %s ended: %d files, %.2f MB, %s", kind, sessionID, totalFiles, totalMegabytes, misc));
		return null;
	}

	/** Unpacks the .zip files of a sharing session into the session folder; the failure reason, or null. */
	private String unzipPages(Session session) {
		File folder = sessionFolder(session);
		File[] zips = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));
		for (File zip : zips == null ? new File[0] : zips) {
			File pagesFolder = new File(folder, zip.getName().substring(0, zip.getName().length() - 4));
			try (ZipFile zipFile = new ZipFile(zip)) {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File target = new File(pagesFolder, entry.getName());
					if (entry.isDirectory() || !isInside(pagesFolder, target)) {
						continue;
					}
					Files.createDirectories(target.getParentFile().toPath());
					try (InputStream in = zipFile.getInputStream(entry)) {
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} catch (IOException e) {
				logger.error("Cannot unpack " + zip, e);
				return "The uploaded zip could not be read: " + e;
			}
		}
		return null;
	}

	private static void listFiles(File folder, String prefix, List<String> names) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				listFiles(file, prefix + file.getName() + "/", names);
			} else if (!file.getName().endsWith(".part")) {
				names.add(prefix + file.getName());
			}
		}
	}

	private static boolean isInside(File folder, File file) {
		try {
			return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || file.getCanonicalFile().equals(folder.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean writeJson(File file, Object value) {
		try {
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), JsonSerializer.toJSONPrettyPrint(value).getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			logger.error("Cannot write " + file, e);
			return false;
		}
	}

	private static String html(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static <T> T decode(String paramBase64, Class<T> type, String operation) {
		return paramBase64 == null ? null : JsonSerializer.<T>decodeParam(paramBase64, type, logger, operation, true);
	}

	private static String encode(String operation, Object result) {
		return JsonSerializer.encodeReturnValue(result, logger, operation, true);
	}

	private static String succeed(String operation, WebServiceResult result) {
		result.setSuccess(true);
		return encode(operation, result);
	}

	private static String fail(String operation, WebServiceResult result, String reason) {
		result.setSuccess(false);
		result.setFailureReason(reason);
		return encode(operation, result);
	}
}
