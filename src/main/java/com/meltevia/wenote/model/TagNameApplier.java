package com.meltevia.wenote.model;

import a.b.a.c.a_2;

import java.util.List;

public final class TagNameApplier implements a_2 {
    private final String tagName;

    public TagNameApplier(String str) {
        tagName = str;
    }

    /**
     * Casts the input to List and runs SearchViewModel.highlightKeyword on it with the stored
     * name. It then returns that same list.
     */
    @Override
    public final Object apply(Object obj) {
        String str = tagName;
        List list = (List) obj;
        SearchViewModel.highlightKeyword(str, list);
        return list;
    }
}
