/*
 * Stand-in for StatelessSection of the sectioned RecyclerView adapter library
 * (io.github.luizgrp.sectionedrecyclerviewadapter), here because that library is not served.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * A section that is always LOADED.
 */
public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters sectionParameters) {
        super(sectionParameters);
    }
}
