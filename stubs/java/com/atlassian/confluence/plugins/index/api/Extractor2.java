// Stand-in for Confluence's Extractor2 (the host program can't be had here): adds text and fields to a page's search index entry.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {
	StringBuilder extractText(Object searchable);

	Collection<FieldDescriptor> extractFields(Object searchable);
}
