// Stand-in for com.quinny898.library.persistentsearch.SearchResult, which no registry serves: the type of
// SearchBox.SearchListener.onResultClick's argument. The app never builds one, so it only holds a title.
package com.quinny898.library.persistentsearch;

/** One suggestion of a SearchBox. */
public class SearchResult {

    public final String title;

    public SearchResult(String title) {
        this.title = title;
    }
}
