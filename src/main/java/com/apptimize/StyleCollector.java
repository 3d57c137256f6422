/*
 * Accepts every element while adding style bundles to a shared list. A Style adds its own bundle,
 * and an Action3 adds its styles through collectStyles. Other element kinds add nothing.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends AcceptAllVisitor {
    final Experiment experiment;
    final List styles;

    StyleCollector(Experiment experiment, List styles) {
        this.experiment = experiment;
        this.styles = styles;
    }

    @Override // com.apptimize.AcceptAllVisitor
    public boolean matches(Action3 action3) {
        action3.collectStyles(this.styles);
        return true;
    }

    @Override // com.apptimize.AcceptAllVisitor
    public boolean matches(Style style) {
        this.styles.add(style.getBundle());
        return true;
    }
}
