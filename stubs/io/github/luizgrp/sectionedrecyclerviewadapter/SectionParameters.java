/*
 * Stand-in for SectionParameters of the sectioned RecyclerView adapter library
 * (io.github.luizgrp.sectionedrecyclerviewadapter), here because that library is not served.
 * Only the members the app calls.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * The layout resources of a section. A resource id left unset means the section has no such view.
 */
public class SectionParameters {

    final Integer headerResourceId;
    final Integer footerResourceId;
    final Integer itemResourceId;
    final Integer loadingResourceId;
    final Integer failedResourceId;
    final Integer emptyResourceId;

    private SectionParameters(Builder builder) {
        headerResourceId = builder.headerResourceId;
        footerResourceId = builder.footerResourceId;
        itemResourceId = builder.itemResourceId;
        loadingResourceId = builder.loadingResourceId;
        failedResourceId = builder.failedResourceId;
        emptyResourceId = builder.emptyResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer headerResourceId;
        private Integer footerResourceId;
        private Integer itemResourceId;
        private Integer loadingResourceId;
        private Integer failedResourceId;
        private Integer emptyResourceId;

        Builder() {
        }

        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public Builder footerResourceId(int footerResourceId) {
            this.footerResourceId = footerResourceId;
            return this;
        }

        public Builder loadingResourceId(int loadingResourceId) {
            this.loadingResourceId = loadingResourceId;
            return this;
        }

        public Builder failedResourceId(int failedResourceId) {
            this.failedResourceId = failedResourceId;
            return this;
        }

        public Builder emptyResourceId(int emptyResourceId) {
            this.emptyResourceId = emptyResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
