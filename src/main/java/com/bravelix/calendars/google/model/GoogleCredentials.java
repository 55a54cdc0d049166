/*
 * Locates and loads Google service-account credentials kept on disk, one subdirectory per Google
 * user id under a secrets directory, each expected to hold a JSON key file. Static helpers find,
 * replace or remove that file, and build a map of the users that have one. An instance bound to a
 * user id reads the file and returns a credential scoped for read-only calendar access. Lookups
 * report problems by logging and returning null or false rather than throwing.
 */
package com.bravelix.calendars.google.model;

import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixMap;
import com.bravelix.core.util.BravelixString;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;

public class GoogleCredentials {

	protected static final String CLIENT_SECRETS_DIRECTORY = "secrets";

	protected String googleUserId;

	protected GoogleCredentials(String googleUserId) {
		this.googleUserId = googleUserId;
	}

	protected static File clientSecretsDirectory() throws IOException {
		return BravelixFile.getAndEnsureDirectoryExists(GoogleCalendarConnection.googleDirectory(), CLIENT_SECRETS_DIRECTORY);
	}

	/**
	 * Null for an unset user id, so callers must check before use, as hasValidCredentials does.
	 */
	public static GoogleCredentials getCredentialsFor(String googleUserId) {
		return (BravelixString.isSet(googleUserId)) ? new GoogleCredentials(googleUserId) : null;
	}

	public static BravelixMap<String, GoogleCredentials> getCredentialsMap() throws IOException {
		BravelixMap<String, GoogleCredentials> credentialsMap = new BravelixMap<String, GoogleCredentials>();
		// Each subdirectory holding a JSON file becomes an entry keyed by its directory name;
		// plain files and directories without one are skipped.
		for (File userDir : clientSecretsDirectory().listFiles()) {
			if (userDir.isDirectory() && getCredentialsFor(userDir.getName()).hasServiceAccountCredentials()) {
				String userId = userDir.getName();
				credentialsMap.put(userId, getCredentialsFor(userId));
			}
		}
		return credentialsMap;
	}

	public static boolean hasValidCredentials(String googleUserId) {
		GoogleCredentials googleCredentials = getCredentialsFor(googleUserId);
		// instanceof is false for null, so this is true only if a JSON file exists and
		// GoogleCredential could parse it.
		return (null != googleCredentials) && (googleCredentials.getCredential() instanceof GoogleCredential);
	}

	/**
	 * serviceAccountCredentialsDir creates the user's directory if it is absent, so there is
	 * always a directory to remove.
	 */
	public static void removeCredentialsFile(String googleUserId) throws IOException {
		BravelixFile.removeFile(serviceAccountCredentialsDir(googleUserId));
	}

	protected static File serviceAccountCredentialsDir(String googleUserId) throws IOException {
		return BravelixFile.getAndEnsureDirectoryExists(clientSecretsDirectory(), googleUserId);
	}

	/**
	 * Returns the first file with a json extension in the user's directory. It returns null when
	 * the directory is missing, holds no such file, or the secrets directory can't be read. Unlike
	 * serviceAccountCredentialsDir, it creates nothing.
	 */
	protected static File serviceAccountCredentialsFile(String googleUserId) {
		try {
			File googleUserDir = new File(clientSecretsDirectory(), googleUserId);
			for (File file : googleUserDir.isDirectory() ? googleUserDir.listFiles() : new File[0]) {
				if ("json".equals(BravelixFile.fileExtension(file))) {
					return file;
				}
			}
		} catch (IOException ex) {
			BravelixLog.logError("Unable to read Google credentials files.", ex);
		}
		return null;
	}

	public static void setCredentialsFile(String googleUserId, File credentialsFile, String filename) throws IOException {
		// Clears the user's old directory first, so only the new file remains and
		// serviceAccountCredentialsFile can't pick up an older JSON file.
		removeCredentialsFile(googleUserId);
		File googleUserDir = serviceAccountCredentialsDir(googleUserId);
		File destination = new File(googleUserDir, filename);
		// The uploaded file is moved, not copied, so it is gone from its old path afterwards.
		Files.move(credentialsFile, destination);
	}

	public GoogleCredential getCredential() {
		if (!this.hasServiceAccountCredentials()) {
			return null;
		}
		GoogleCredential googleCredential = getCredential(serviceAccountCredentialsFile(this.getGoogleUserId()));
		if (null == googleCredential) {
			return null;
		}
		// createScoped returns a new credential limited to read-only calendar access and leaves
		// the parsed one unchanged.
		return googleCredential.createScoped(Collections.singleton("https://www.googleapis.com/auth/calendar.readonly"));
	}

	public static GoogleCredential getCredential(File credentialsFile) {
		try {
			// A file that can't be opened or parsed is logged and gives null.
			return GoogleCredential.fromStream(new FileInputStream(credentialsFile));
		} catch (IOException ex) {
			BravelixLog.logError("Unable to read Google credentials file.", ex);
			return null;
		}
	}

	public String getGoogleUserId() {
		return this.googleUserId;
	}

	public boolean hasServiceAccountCredentials() {
		return (null != serviceAccountCredentialsFile(this.getGoogleUserId()));
	}

}
