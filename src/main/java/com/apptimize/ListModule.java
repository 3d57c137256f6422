/*
 * Adds an integer dividerHeight property accessed through ListView's methods named for
 * DividerHeight. It then lets AbsListViewBindings add its own properties to the same registry.
 */
package com.apptimize;

import android.widget.ListView;

/**
 * Registers the list properties: a list view's divider height, and those of AbsListViewBindings.
 */
final class ListModule {
    private ListModule() {
    }

    static void register(ModuleRegistry registry) {
        registry.add(ViewProperty.create("dividerHeight", JsonConverter.INTEGER,
                TypedIdentity.of(Integer.class),
                ReflectiveAccessor.forMethod(ListView.class, int.class, "DividerHeight")));
        AbsListViewBindings.register(registry);
    }
}
