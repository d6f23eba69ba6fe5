/*
 * Raw Function that runs NoteListViewModel.highlightKeyword over a list with the stored label name
 * and returns that same list, not a copy.
 */
package com.meltevia.wenote.model;

import androidx.arch.core.util.Function;

import java.util.List;

public final class LabelNameApplier implements Function {
    private final String labelName;

    public LabelNameApplier(String str) {
        labelName = str;
    }

    @Override
    public final Object apply(Object obj) {
        String str = labelName;
        // The input must be a List; anything else throws ClassCastException here.
        List list = (List) obj;
        NoteListViewModel.highlightKeyword(str, list);
        return list;
    }
}
