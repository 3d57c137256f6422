/*
 * Accepts every element while appending each Variant and each Record it matches to one shared
 * list. The list therefore mixes both types in the order the matches calls arrive.
 */
package com.apptimize;

import java.util.List;

class VariantAndTestCollector extends AcceptAllVisitor {
    final Experiment experiment;
    final List variants;

    VariantAndTestCollector(Experiment experiment, List variants) {
        this.experiment = experiment;
        this.variants = variants;
    }

    @Override // com.apptimize.AcceptAllVisitor
    public boolean matches(Variant variant) {
        this.variants.add(variant);
        return true;
    }

    @Override // com.apptimize.AcceptAllVisitor
    public boolean matches(Record record) {
        this.variants.add(record);
        return true;
    }
}
