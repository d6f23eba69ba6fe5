package com.meltevia.wenote.model;

import androidx.lifecycle.J;

public class SearchViewModelFactory extends androidx.lifecycle.K.d_2 {

    private final String searchKeyword;

    public SearchViewModelFactory(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    @Override
    public <T extends J> T a(Class<T> modelClass) {
        // The constructor argument becomes SearchViewModel's label, not its keyword; modelClass is
        // ignored.
        return (T) new SearchViewModel(searchKeyword);
    }
}
