// Stand-in for Confluence's BootstrapManager (the host program can't be had here): only the shared home folder.
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {
	File getSharedHome();
}
