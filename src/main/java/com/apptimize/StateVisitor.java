/*
 * Depends on visit order: an experiment sets inRollout, a rule then picks one variant, and each
 * variant after that is marked allocated only when both hold. setAcceptor must be called before
 * any visit.
 */
package com.apptimize;

import java.util.List;

/**
 * Allocates the user: into the package's rollout percent, and into one variant of each test,
 * both by the user's bucket.
 */
class StateVisitor extends AcceptAllVisitor {
    private AcceptorVisitor acceptor;
    private boolean inRollout;
    private Variant chosen;
    private boolean allocated;

    void setAcceptor(AcceptorVisitor acceptor) {
        this.acceptor = acceptor;
    }

    boolean isAllocated() {
        return allocated;
    }

    @Override
    public boolean matches(Experiment experiment) {
        // The user is in the rollout when the bucket of the experiment's names is below its
        // percent.
        inRollout = acceptor.bucket(String.valueOf(experiment.getNames())) < experiment.getPercent();
        return true;
    }

    @Override
    public boolean matches(Rule rule) {
        List<Variant> variants = rule.getVariants();
        chosen = variants.isEmpty() ? null
                : variants.get(acceptor.bucket(String.valueOf(variants.get(0).getTestId())) % variants.size());
        return true;
    }

    @Override
    public boolean matches(Variant variant) {
        allocated = inRollout && variant == chosen;
        return true;
    }
}
