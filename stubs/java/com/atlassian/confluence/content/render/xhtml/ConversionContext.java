// Stand-in for Confluence's ConversionContext (the host program can't be had here): the context a macro is rendered in.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}
