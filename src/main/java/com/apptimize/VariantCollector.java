/*
 * Accepts every element and appends each matched Variant to the shared list; other element kinds
 * pass without being collected.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllVisitor {
    final Experiment experiment;
    final List variants;

    VariantCollector(Experiment experiment, List variants) {
        this.experiment = experiment;
        this.variants = variants;
    }

    @Override // com.apptimize.AcceptAllVisitor
    public boolean matches(Variant variant) {
        this.variants.add(variant);
        return true;
    }
}
