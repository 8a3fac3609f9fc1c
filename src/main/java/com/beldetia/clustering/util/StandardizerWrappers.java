package com.beldetia.clustering.util;

import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Utility functions for creating {@link StandardizerWrapper} objects.
 */
public final class StandardizerWrappers {
    private static final StandardizerWrapper IDENTITY = m -> { };

    private StandardizerWrappers() {

    }

    /**
     * A wrapper object that implements a no-op operation.
     *
     * Useful as a parameter to {@link #chainOf(StandardizerWrapper...)} to omit a particular standardization step.
     */
    public static StandardizerWrapper identity() {
        return IDENTITY;
    }

    /**
     * Creates a wrapper object that performs standardizations in the specified order.
     */
    public static StandardizerWrapper chainOf(StandardizerWrapper... wrappers) {
        // A null array or null element throws NullPointerException. An empty array is rejected,
        // but arguments that are all identity() are accepted.
        Objects.requireNonNull(wrappers);
        if (wrappers.length == 0) {
            throw new IllegalArgumentException("No steps specified");
        }
        List<StandardizerWrapper> steps = new ArrayList<>();
        for (StandardizerWrapper wrapper : wrappers) {
            Objects.requireNonNull(wrapper);
            // Compared by reference: only the shared instance from identity() is dropped, and any
            // other no-op wrapper stays a step.
            if (wrapper == identity()) {
                continue;
            }
            // Nested chains are flattened into their steps. One level is enough, because every
            // Chain is built here from already flattened steps and so never contains a Chain.
            if (wrapper instanceof Chain) {
                Chain chain = (Chain)wrapper;
                steps.addAll(chain.steps());
            } else {
                steps.add(wrapper);
            }
        }
        final StandardizerWrapper ret;
        // No real steps gives identity(), and a single step is returned unwrapped; for example
        // chainOf(identity(), a) returns a itself.
        switch (steps.size()) {
        case 0:
            ret = identity();
            break;
        case 1:
            ret = steps.get(0);
            break;
        default:
            ret = new Chain(steps);
            break;
        }
        return ret;
    }

    /**
     * Creates a wrapper that aromatizes molecules.
     */
    public static StandardizerWrapper aromatizeBasic() {
        // 1: basic aromatization method
        return m -> m.aromatize(1);
    }

    /**
     * Creates a wrapper that removes fragments from multi-fragment molecules.
     *
     * If the input molecule has at least two fragments, then it finds the fragment with largest atom count
     * (atoms plus implicit hydrogens) and then removes all other fragments.
     */
    public static StandardizerWrapper removeSmallFragments() {
        return m -> {
            SelectionMolecule[] frags = m.findFrags();
            // With fewer than two fragments there is nothing to remove.
            if (frags.length < 2) {
                return;
            }
            int bestFragIndex = 0;
            // Fragment size counts implicit hydrogens as well as explicit atoms.
            int bestFragAtomCount = frags[0].getAtomCount() + frags[0].getImplicitHcount();
            for (int i=1; i<frags.length; ++i) {
                int fragAtomCount = frags[i].getAtomCount() + frags[i].getImplicitHcount();
                // Strict comparison, so on a tie the earliest fragment is kept.
                if (fragAtomCount > bestFragAtomCount) {
                    bestFragIndex = i;
                    bestFragAtomCount = fragAtomCount;
                }
            }
            for (int i=0; i<frags.length; ++i) {
                if (i == bestFragIndex) {
                    continue;
                }
                for (int j=0; j<frags[i].getAtomCount(); ++j) {
                    m.removeAtom(frags[i].getAtom(j));
                }
            }
        };
    }

    private record Chain(List<StandardizerWrapper> steps) implements StandardizerWrapper {

        private Chain {
            // Immutable copy, so the chain is unaffected by later changes to the given list.
            steps = List.copyOf(steps);
        }

        @Override
        public void standardize(Molecule m) {
            for (StandardizerWrapper w : steps) {
                w.standardize(m);
            }
        }
    }
}
