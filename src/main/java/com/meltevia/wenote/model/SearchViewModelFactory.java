/*
 * Lets ViewModelProvider build a SearchViewModel, whose constructor needs an argument.
 */
package com.meltevia.wenote.model;

import androidx.lifecycle.ViewModel;

public class SearchViewModelFactory extends androidx.lifecycle.ViewModelProvider.NewInstanceFactory {

    private final String searchKeyword;

    public SearchViewModelFactory(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The stored searchKeyword string is passed as the model's label, not as its keyword.
        return (T) new SearchViewModel(searchKeyword);
    }
}
