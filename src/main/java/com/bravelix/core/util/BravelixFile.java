package com.bravelix.core.util;

import com.atlassian.confluence.util.GeneralUtil;
import com.bravelix.core.confluence.Confluence;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public class BravelixFile {
	protected static final String BRAVELIX_DIRECTORY = "bravelix";
	protected static final String DOWNLOAD_TEMP_PATH = "/download/temp/";

	// Lets the host's download servlet hand the file to the user
	public static void allowUserToDownload(File file) {
		file.setReadable(true, false);
	}

	// The extension without its dot; "" when there is none
	public static String fileExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	public static File getAndEnsureDirectoryExists(File parent, String name) throws IOException {
		File directory = new File(parent, name);
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Unable to create directory " + directory.getAbsolutePath());
		}
		return directory;
	}

	// A folder of the plug-in's own under the host's shared home, created when missing
	public static File getBravelixFile(String name) {
		File file = new File(new File(Confluence.getSharedHome(), BRAVELIX_DIRECTORY), name);
		file.mkdirs();
		return file;
	}

	public static File getConfluenceTempDirectoryPath(String filename) {
		return new File(GeneralUtil.getConfluenceTempDirectoryPath(), filename);
	}

	// The download URL path (below the base URL) of a file in the temp folder
	public static String prepareDownloadPath(String absolutePath) {
		Path temp = new File(GeneralUtil.getConfluenceTempDirectoryPath()).getAbsoluteFile().toPath().normalize();
		Path file = new File(absolutePath).getAbsoluteFile().toPath().normalize();
		Path relative = file.startsWith(temp) ? temp.relativize(file) : file.getFileName();
		return DOWNLOAD_TEMP_PATH + relative.toString().replace(File.separatorChar, '/');
	}

	// Removes the file, or the folder with everything in it (links are removed, not followed)
	public static void removeFile(File file) throws IOException {
		if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
			File[] children = file.listFiles();
			if (children == null) {
				throw new IOException("Unable to list " + file.getAbsolutePath());
			}
			for (File child : children) {
				removeFile(child);
			}
		}
		Files.deleteIfExists(file.toPath());
	}

	public static void writeFileUTF8(String contents, File file) throws IOException {
		Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
	}
}
