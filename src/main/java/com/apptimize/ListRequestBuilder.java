package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class ListRequestBuilder<T extends ListRequestBuilder<T>>
        extends RequestBuilder<T, ListRequest> {

    private Set<Long> ids;
    private int page;
    private List<SampleRecord> filters;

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

    static int getPage(ListRequestBuilder builder) {
        return builder.page;
    }

    static Set getIds(ListRequestBuilder builder) {
        return builder.ids;
    }

    static List getFilters(ListRequestBuilder builder) {
        return builder.filters;
    }
}
