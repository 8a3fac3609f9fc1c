package com.beldetia.clustering.util;

import beldetia.struc.Molecule;

/**
 * An object wrapping some standardization recipe to be applied on {@link Molecule} objects.
 */
@FunctionalInterface
public interface StandardizerWrapper {
    /**
     * Applies the recipe to the molecule in place; nothing is returned.
     */
    void standardize(Molecule molecule);
}
