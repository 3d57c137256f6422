/*
 * Builder for ListRequest that adds a page number, an id set and a filter list to the common
 * request fields; each setter returns self() so calls chain on the concrete subclass type.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class ListRequestBuilder<T extends ListRequestBuilder<T>>
        extends RequestBuilder<T, ListRequest> {

    Set<Long> ids;
    int page;
    List<SampleRecord> filters;

    public ListRequestBuilder(EventType2 eventType) {
        super(eventType);
    }

    public T setPage(int page) {
        this.page = page;
        return self();
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setFilters(List<SampleRecord> filters) {
        this.filters = filters;
        return self();
    }

    @Override
    public ListRequest build() {
        return new ListRequest(this);
    }
}
