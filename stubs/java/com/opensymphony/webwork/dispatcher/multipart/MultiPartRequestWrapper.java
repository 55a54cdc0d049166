// Stand-in for Confluence's webwork MultiPartRequestWrapper (Confluence's fork types getFileParameterNames() as
// Enumeration<String>, which the plug-in's code needs; webwork 2.2.5's is raw): parses the upload with commons-fileupload.
package com.opensymphony.webwork.dispatcher.multipart;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Parses a multipart upload with commons-fileupload as soon as it is built: form fields join the
 * request's own parameters, and each file part with a non-empty file name is written to a
 * temporary file under saveDir and recorded by field name with its base file name. A parse or
 * write failure is kept as an error message rather than thrown.
 */
public class MultiPartRequestWrapper extends HttpServletRequestWrapper {
	protected final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	protected final Map<String, List<File>> files = new LinkedHashMap<String, List<File>>();
	protected final Map<String, List<String>> fileNames = new LinkedHashMap<String, List<String>>();
	protected final List<String> errors = new ArrayList<String>();

	public MultiPartRequestWrapper(HttpServletRequest request, String saveDir, int maxSize) {
		super(request);
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			for (String value : entry.getValue()) {
				parameters.computeIfAbsent(entry.getKey(), key -> new ArrayList<String>()).add(value);
			}
		}
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(0, new File(saveDir)));
		upload.setSizeMax(maxSize);
		try {
			for (FileItem item : upload.parseRequest(request)) {
				if (item.isFormField()) {
					parameters.computeIfAbsent(item.getFieldName(), key -> new ArrayList<String>()).add(item.getString("UTF-8"));
				} else if (!item.getName().isEmpty()) {
					File file = File.createTempFile("upload", ".tmp", new File(saveDir));
					item.write(file);
					files.computeIfAbsent(item.getFieldName(), key -> new ArrayList<File>()).add(file);
					fileNames.computeIfAbsent(item.getFieldName(), key -> new ArrayList<String>()).add(new File(item.getName()).getName());
				}
			}
		} catch (Exception ex) {
			errors.add(ex.getMessage());
		}
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public List<String> getErrors() {
		return errors;
	}

	public Enumeration<String> getFileParameterNames() {
		return Collections.enumeration(files.keySet());
	}

	public File[] getFiles(String name) {
		return files.containsKey(name) ? files.get(name).toArray(new File[0]) : null;
	}

	public String[] getFileNames(String name) {
		return fileNames.containsKey(name) ? fileNames.get(name).toArray(new String[0]) : null;
	}

	@Override
	public String getParameter(String name) {
		return parameters.containsKey(name) ? parameters.get(name).get(0) : null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = new LinkedHashMap<String, String[]>();
		parameters.forEach((name, values) -> map.put(name, values.toArray(new String[0])));
		return map;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		return getParameterMap().get(name);
	}
}
