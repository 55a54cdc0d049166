// The stand-in Confluence host (Confluence can't be had here): its users and its Bandana settings, and the files of
// the home that keep the host's data across restarts.
package standin;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.*;

import java.io.*;
import java.util.HashMap;
import java.util.List;

public class HostStores {
	/** `admin` (a Confluence administrator) and `user` (not), each with the server's default time zone. */
	public static class Users implements UserAccessor, PermissionManager {
		private static final List<String> NAMES = List.of("admin", "user");

		private record User(String name) implements ConfluenceUser {
			@Override
			public String getName() {
				return name;
			}
		}

		@Override
		public ConfluenceUser getUserByName(String name) {
			return (name != null && NAMES.contains(name)) ? new User(name) : null;
		}

		@Override
		public List<String> getUserNames() {
			return NAMES;
		}

		@Override
		public ConfluenceUserPreferences getConfluenceUserPreferences(ConfluenceUser user) {
			return new ConfluenceUserPreferences(TimeZone.getInstance(java.util.TimeZone.getDefault()));
		}

		@Override
		public boolean isConfluenceAdministrator(ConfluenceUser user) {
			return user != null && "admin".equals(user.getName());
		}
	}

	/** Bandana settings kept in memory and saved to a file of the home at each change. */
	public static class Bandana implements BandanaManager {
		private final File file;
		private final HashMap<String, Object> values;

		@SuppressWarnings("unchecked")
		public Bandana(File file) {
			this.file = file;
			values = (HashMap<String, Object>) read(file, new HashMap<String, Object>());
		}

		@Override
		public synchronized Object getValue(BandanaContext context, String key) {
			return values.get(key(context, key));
		}

		@Override
		public synchronized void setValue(BandanaContext context, String key, Object value) {
			values.put(key(context, key), value);
			write(file, values);
		}

		// The stand-in has only Confluence's global context (all equal), so a context is told apart by its class alone
		private static String key(BandanaContext context, String key) {
			return context.getClass().getName() + ":" + key;
		}
	}

	static Object read(File file, Object otherwise) {
		if (!file.isFile()) {
			return otherwise;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception ex) {
			System.err.println("Stand-in host: unable to read " + file + ", starting without it: " + ex);
			return otherwise;
		}
	}

	static void write(File file, Object data) {
		File temp = new File(file.getPath() + ".new");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
			out.writeObject(data);
		} catch (Exception ex) {
			throw new IllegalStateException("Unable to write " + temp, ex);
		}
		if (!temp.renameTo(file)) {
			throw new IllegalStateException("Unable to replace " + file);
		}
	}
}
