// Stand-in for the maker's annotation of the same name: a marker with no behaviour.
package beldetia.license;

/**
 * Marks a component whose licence is checked by a rule of its own.
 */
public @interface HasSpecialLicenseRule {
}
