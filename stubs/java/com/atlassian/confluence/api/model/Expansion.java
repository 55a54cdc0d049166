// Stand-in for Confluence's REST model Expansion (the host program can't be had here): a part of a result to expand (unused).
package com.atlassian.confluence.api.model;

public class Expansion {
}
