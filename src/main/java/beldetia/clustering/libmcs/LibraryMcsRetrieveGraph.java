/*
 * Returns the result graph held by a given LibraryMcs through one static call.
 */
package beldetia.clustering.libmcs;

public final class LibraryMcsRetrieveGraph {

    private LibraryMcsRetrieveGraph() {}

    public static MGraph retrieveMGraph(final LibraryMcs libraryMCS) {
        return libraryMCS.getResultGraph();
    }
}
