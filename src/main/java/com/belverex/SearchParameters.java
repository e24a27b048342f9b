package com.belverex;

/**
 * Holds a search type, a set of flags and a query string. The searchIn array is kept and returned
 * as the same reference, so later changes to it show through.
 */
public class SearchParameters {
    private final OfflineMap.SearchType searchType;
    private final boolean[] searchIn;
    private final String query;

    public SearchParameters(OfflineMap.SearchType searchType, boolean[] searchIn, String query) {
        this.searchType = searchType;
        this.searchIn = searchIn;
        this.query = query;
    }

    public OfflineMap.SearchType getSearchType() {
        return searchType;
    }

    public boolean[] getSearchIn() {
        return searchIn;
    }

    public String getQuery() {
        return query;
    }
}
