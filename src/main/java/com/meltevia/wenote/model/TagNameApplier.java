/*
 * Raw Function that applies SearchViewModel.highlightKeyword to a list using the stored tag name
 * and returns the same list.
 */
package com.meltevia.wenote.model;

import androidx.arch.core.util.Function;

import java.util.List;

public final class TagNameApplier implements Function {
    private final String tagName;

    public TagNameApplier(String str) {
        tagName = str;
    }

    @Override
    public final Object apply(Object obj) {
        String str = tagName;
        // Throws ClassCastException if the input is not a List.
        List list = (List) obj;
        SearchViewModel.highlightKeyword(str, list);
        return list;
    }
}
