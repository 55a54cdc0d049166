// The stand-in Confluence host (Confluence can't be had here): its pages, their CQL search, the indexer that runs the
// extractor2 modules, and the plain site search over what they produced. Kept in a file of the home across restarts.
package standin;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.pagination.PageRequest;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.*;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.io.File;
import java.io.Serializable;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostPages implements PageManager, CQLSearchService, ConfluenceIndexer {
	private static final Pattern CQL_CLAUSE = Pattern.compile("(\\w+)\\s+in\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern CQL_VALUE = Pattern.compile("'([^']*)'|\"([^\"]*)\"");

	/** What the extractors produced for one page: fields as {name, value}, and the text. */
	public record Indexed(ArrayList<String[]> fields, String text) implements Serializable { }

	private static class Stored implements Serializable {
		private static final long serialVersionUID = 1L;
		long nextId = 1;
		final LinkedHashMap<Long, String[]> pages = new LinkedHashMap<>();
		final LinkedHashMap<Long, Indexed> index = new LinkedHashMap<>();
	}

	private final File file;
	private final XhtmlContent xhtmlContent;
	private final List<Extractor2> extractors = new ArrayList<>();
	private final Stored stored;

	public HostPages(File file, XhtmlContent xhtmlContent) {
		this.file = file;
		this.xhtmlContent = xhtmlContent;
		stored = (Stored) HostStores.read(file, new Stored());
	}

	public void addExtractor(Extractor2 extractor) {
		extractors.add(extractor);
	}

	public synchronized List<AbstractPage> getPages() {
		return stored.pages.keySet().stream().map(this::getAbstractPage).toList();
	}

	@Override
	public synchronized AbstractPage getAbstractPage(long id) {
		String[] page = stored.pages.get(id);
		return (page == null) ? null : new Page(id, page[0], page[1]);
	}

	/** Creates (id 0) or updates a page; the caller indexes it. */
	public synchronized AbstractPage save(long id, String title, String body) {
		long pageId = (id == 0) ? stored.nextId++ : id;
		stored.pages.put(pageId, new String[] {title, body});
		HostStores.write(file, stored);
		return getAbstractPage(pageId);
	}

	/** Runs every extractor2 module on the page and keeps what they produced. */
	@Override
	public void index(AbstractPage page) {
		ArrayList<String[]> fields = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		for (Extractor2 extractor : extractors) {
			for (FieldDescriptor field : extractor.extractFields(page)) {
				fields.add(new String[] {field.getName(), field.getValue()});
			}
			text.append(extractor.extractText(page)).append(' ');
		}
		synchronized (this) {
			stored.index.put(page.getId(), new Indexed(fields, text.toString().trim()));
			HostStores.write(file, stored);
		}
	}

	/** Pages whose extracted fields (only the named one, when a field is given) or text hold the words, ignoring case. */
	public synchronized Map<AbstractPage, List<String[]>> search(String words, String field) {
		Map<AbstractPage, List<String[]>> hits = new LinkedHashMap<>();
		String wanted = words.toLowerCase();
		stored.index.forEach((id, indexed) -> {
			List<String[]> matching = indexed.fields().stream()
					.filter(pair -> (field == null || field.equals(pair[0])) && pair[1].toLowerCase().contains(wanted)).toList();
			if (stored.pages.containsKey(id) && (!matching.isEmpty() || field == null && indexed.text().toLowerCase().contains(wanted))) {
				hits.put(getAbstractPage(id), matching);
			}
		});
		return hits;
	}

	/** CQL made of `field in ('a', 'b')` clauses joined by `and`; fields: type (page, blogpost) and macro. */
	@Override
	public PageResponse<Content> searchContent(String cql, SearchContext context, PageRequest request, Expansion... expansions) {
		Map<String, Set<String>> clauses = new LinkedHashMap<>();
		Matcher clause = CQL_CLAUSE.matcher(cql);
		while (clause.find()) {
			Set<String> values = new HashSet<>();
			Matcher value = CQL_VALUE.matcher(clause.group(2));
			while (value.find()) {
				values.add(value.group(1) != null ? value.group(1) : value.group(2));
			}
			clauses.put(clause.group(1).toLowerCase(), values);
		}
		if (clauses.isEmpty() || !Set.of("type", "macro").containsAll(clauses.keySet())
				|| !clause.replaceAll("").replaceAll("(?i)\\band\\b", "").isBlank()) {
			throw new IllegalArgumentException("The stand-in host can't read this CQL: " + cql);
		}
		List<Content> results = new ArrayList<>();
		for (AbstractPage page : getPages()) {
			Set<String> names = new HashSet<>();
			try {
				xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), new ConversionContext() { }, macro -> names.add(macro.getName()));
			} catch (XhtmlException ex) {
				continue;
			}
			if (clauses.getOrDefault("type", Set.of("page")).contains("page")
					&& (!clauses.containsKey("macro") || names.stream().anyMatch(clauses.get("macro")::contains))) {
				results.add(new Content(ContentId.of(page.getId())));
			}
		}
		int start = Math.min(request.getStart(), results.size());
		return new PageResponse<>(new ArrayList<>(results.subList(start, (int) Math.min((long) start + request.getLimit(), results.size()))));
	}
}
