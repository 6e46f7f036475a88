/*
 * Serves a small file-backed JSON store over HTTP, where each database is a JSON array of objects
 * kept in a file named after the database inside a "jetdb" folder under the Liferay home
 * directory. A request path of the form database or database/id is split in service and handed, by
 * HTTP method, to one handler. Every handler reads the whole file with parseFile, locates a record
 * by its id with findById, changes the array and rewrites the whole file with saveFile. Because
 * service is synchronized, these read-modify-write cycles never interleave within this instance.
 * start needs httpService, set by setHttpService, before it runs.
 */
package org.fenrilia.jetdb;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.PropsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

@Component(immediate = true, service = JetDbServlet.class)
public class JetDbServlet implements Servlet {

	/**
	 * Used as the servlet alias, the data folder name and the URL prefix segment that
	 * stripUriPrefix removes.
	 */
	private static final String SVCPATH = "jetdb";
	
	private static Log logger = LogFactoryUtil.getLog(JetDbServlet.class);
	
	/**
	 * Set in start, but the data folder under it is resolved on every request, so a folder created
	 * later is still found.
	 */
	private File liferayHomeDir;
	private HttpService httpService;	
	
	@Activate
	public void start() {
		try {
			String liferayHome = PropsUtil.get("liferay.home");
			liferayHomeDir = new File(liferayHome);
			
			// A registration failure is only logged, so the component stays active without the
			// servlet.
			httpService.registerServlet("/" + SVCPATH, this,
				null, httpService.createDefaultHttpContext());

			logger.info("JetDB JSON database servlet is started at /" + SVCPATH);
		} catch (ServletException | NamespaceException e) {
			logger.error("Error registering JetDB JSON database servlet", e);
		}
	}
	
	@Deactivate
	public void stop() {
		httpService.unregister("/" + SVCPATH);
		logger.info("JetDB JSON database servlet is stopped.");
	}
	
	@Override
	public synchronized void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		HttpServletRequest httpReq = (HttpServletRequest) req;
		HttpServletResponse httpRes = (HttpServletResponse) res;
		
		// A missing data folder yields 404 for every request, whatever the method.
		File baseDir = new File(liferayHomeDir, SVCPATH);
		if (!baseDir.exists()) {
			notFound(httpRes);
			return;
		}
		
		String strippedUrl = stripUriPrefix(httpReq.getRequestURI());
		String[] urlParts = strippedUrl.split("\\/");
		
		String dbname = urlParts[0];
		String id = null;
		if (urlParts.length == 2) {
			id = urlParts[1];
		}
		
		File dbFile = new File(baseDir, dbname + ".json");
		if (!dbFile.exists()) {
			notFound(httpRes);
			return;
		}
		
		// Set before any handler calls getWriter, so the JSON text written is encoded as UTF-8.
		httpRes.setCharacterEncoding("UTF-8");
		switch(httpReq.getMethod()) {
			case "GET":
				doGet(dbFile, id, httpRes);
				break;
			case "POST":
				doPost(dbFile, id, httpReq, httpRes);
				break;
			case "PUT":
				doPut(dbFile, id, httpReq, httpRes);
				break;
			case "DELETE":
				doDelete(dbFile, id, httpRes);
				break;
			default:
				notFound(httpRes);
				break;
		}
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void doGet(File dbFile, String id, HttpServletResponse resp) throws IOException {
		JSONArray data = parseFile(dbFile);
		if (data != null) {
			if (id == null) {
				resp.setStatus(200);
				resp.getWriter().write(data.toJSONString());
			} else {
				Integer ndx = findById(data, id);
				if (ndx == null) {
					resp.setStatus(404);
				} else {
					resp.setStatus(200);
					JSONObject o = (JSONObject)data.get(ndx);
					resp.getWriter().write(o.toJSONString());
				}
			}
		} else {
			// parseFile returns null on any read or parse failure, including a file whose top
			// level is not an array.
			resp.setStatus(500);
			resp.getWriter().write("Could not find JSON db file");
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void doPost(File dbFile, String _id, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (_id != null) {
			resp.setStatus(400);
			return;
		}
		JSONObject input = parseBody(req);
		if (input == null) {
			resp.setStatus(400);
			return;
		}
		// the creation timestamp, or the first free number after it, serves as the new record's id
		Long id = new Date().getTime();
		input.put("id", id);
		JSONArray data = parseFile(dbFile);
		if (data == null) {
			resp.setStatus(500);
			return;
		}
		while (findById(data, id.toString()) != null) input.put("id", ++id);
		data.add(input);		
		saveFile(dbFile, data);
		resp.setStatus(200);
		resp.getWriter().write(input.toJSONString());
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void doPut(File dbFile, String id, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (id != null) {
			JSONObject input = parseBody(req);
			if (input == null) {
				resp.setStatus(400);
				return;
			}
			JSONArray data = parseFile(dbFile);
			if (data == null) {
				resp.setStatus(500);
				return;
			}
			Integer ndx = findById(data, id);
			if (ndx == null) {
				resp.setStatus(404);
			} else {
				// Keeps the stored id and overrides any id sent in the body. The replaced record
				// moves to the end of the array.
				input.put("id", ((JSONObject)data.get(ndx)).get("id"));
				// intValue selects remove(int), by position. Passing the Integer would call
				// remove(Object) and search for an element equal to it.
				data.remove(ndx.intValue());
				data.add(input);
				saveFile(dbFile, data);
				resp.setStatus(200);
				resp.getWriter().write(input.toJSONString());
			}
		} else {
			resp.setStatus(404);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void doDelete(File dbFile, String id, HttpServletResponse resp) throws IOException {
		if (id != null) {
			JSONArray data = parseFile(dbFile);
			if (data == null) {
				resp.setStatus(500);
				return;
			}
			Integer ndx = findById(data, id);
			if (ndx == null) {
				resp.setStatus(404);
			} else {
				// As in doPut, this removes by index, not by object.
				data.remove(ndx.intValue());
				saveFile(dbFile, data);
				resp.setStatus(200);
			}
		} else {
			resp.setStatus(404);
		}
	}
	
	private String stripUriPrefix(String uri) {
		String uriPrefix = "/o/" + SVCPATH + "/";
		int ndx = uri.indexOf(uriPrefix);
		if (ndx == -1) {
			return uri;
		} else {
			return uri.substring(ndx + uriPrefix.length());
		}
	}
	
	private void notFound(HttpServletResponse res) {
		res.setStatus(404);
	}
	
	@SuppressWarnings("rawtypes")
	private Integer findById(JSONArray data, String id) {
		int size = data.size();
		for (int i = 0; i < size; i++) {
			JSONObject o = (JSONObject)data.get(i);
			Object oid = o.get("id");
			if (oid != null) {
				if (oid.toString().equals(id)) {
					return i;
				}
			}
		}
		return null;
	}
	
	/**
	 * Any exception, including the cast failure for a non-array file, is logged and turned into
	 * null. Only an IOException from close propagates.
	 */
	private JSONArray parseFile(File dbFile) throws IOException {
		JSONParser parser = new JSONParser();
		
        InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(dbFile), StandardCharsets.UTF_8);
			return (JSONArray)parser.parse(reader);
		} catch (Exception e) {
			logger.error("Error parsing JSON file=" + dbFile.getAbsolutePath(), e);
		} finally {
			if (reader != null) reader.close();
		}

		return null;
	}
	
	/**
	 * Truncates the file and rewrites the whole array in place.
	 */
	private void saveFile(File dbFile, JSONArray data) throws IOException {
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(dbFile), StandardCharsets.UTF_8)) {
			writer.write(data.toJSONString());
			writer.flush();
		}		
	}

	/**
	 * Returns null when there is no stream, when the body is empty or whitespace, or when it is
	 * not a JSON object. Read errors are rethrown as RuntimeException.
	 */
	private JSONObject parseBody(HttpServletRequest httpRequest)
	{
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;

		try
		{
			InputStream inputStream = httpRequest.getInputStream();
			if (inputStream != null)
			{
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

				char[] charBuffer = new char[128];
				int charsRead = -1;

				// read returns -1 at end of stream, which ends the loop. Each pass appends at most
				// 128 chars.
				while ((charsRead = bufferedReader.read(charBuffer)) > 0)
				{
					stringBuilder.append(charBuffer, 0, charsRead);
				}
			} 
			else
			{
				return null;
			}
		} 
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		} 
		finally
		{
			if (bufferedReader != null)
			{
				try
				{
					bufferedReader.close();
				} catch (IOException ex)
				{
					throw new RuntimeException(ex);
				}
			}
		}

		String body = stringBuilder.toString().trim();
		
		try
		{
			return body.length() != 0 ? (JSONObject)new JSONParser().parse(body) : null;
		} 
		catch (Exception e)
		{
	        logger.error("Error reading JSON body", e);
	        return null;
		}
	}	
	
	@Override
	public void init(ServletConfig config) throws ServletException {
	}
	
	@Override
	public ServletConfig getServletConfig() {
		// init keeps nothing, so there is no config to return.
		return null;
	}

	@Override
	public String getServletInfo() {
		return null;
	}
	
	@Override
	public void destroy() {
	}
	
	@Reference
	public void setHttpService(HttpService httpService) {
		this.httpService = httpService;
	}
	
}
