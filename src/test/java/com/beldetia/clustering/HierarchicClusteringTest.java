/*
 * Tests the ID-based hierarchic clustering API on five points on a line. It covers simple single
 * linkage, Lance-Williams merging under four rules, fixed and adaptive sphere exclusion, level
 * assigners, the hierarchy builder and its error checks, and Util's rendering and traversal
 * helpers. Most tests start from singleLinkage(), whose merges at 1, 1, 4 and 14 give cluster 0 =
 * {0,1}, cluster 1 = {5,6}, cluster 2 joining them and root 3 adding point 20; many of the
 * expected IDs and levels follow from that tree. Cancellation is driven through observers whose
 * isCancelled returns true.
 */
package com.beldetia.clustering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.util.progress.ProgressObserver;
import com.beldetia.clustering.common.DissimilarityInput;
import com.beldetia.clustering.common.HierarchicClustering.Alignment;
import com.beldetia.clustering.common.IDBasedAssigner;
import com.beldetia.clustering.common.IDBasedAssignerBuilder;
import com.beldetia.clustering.common.IDBasedClusterBuilder;
import com.beldetia.clustering.common.IDBasedHierarchicCluster;
import com.beldetia.clustering.common.IDBasedHierarchicClusterBuilder;
import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.clustering.common.IDBasedSingleLevelClustering;
import com.beldetia.clustering.common.PhasedProgressObserver;
import com.beldetia.clustering.singlelinkage.SingleLinkage;
import com.beldetia.clustering.sphex.SphereExclusion;
import com.beldetia.clustering.util.PostOrderDfsVisitor;
import com.beldetia.clustering.util.Util;
import com.beldetia.clustering.wards.LanceWilliamsAlgorithm;
import com.beldetia.clustering.wards.LanceWilliamsMerge;
import com.beldetia.clustering.wards.LanceWilliamsMerges;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.mockito.Mockito;

/**
 * The hierarchic clustering API on the values {0, 1, 5, 6, 20}: pairs {0, 1} and {5, 6}, and 20
 * far from both.
 */
class HierarchicClusteringTest {

    @RegisterExtension
    final Licensed licensed = new Licensed();

    /**
     * Dissimilarity is the absolute difference of two values, so d(4,1) = 20 - 1 = 19.
     */
    static final DissimilarityInput VALUES = Util.linearEuclideanDissimilarityInput(new double[] {0, 1, 5, 6, 20});

    static IDBasedHierarchicClustering singleLinkage() {
        return LanceWilliamsAlgorithm.cluster(VALUES, new LanceWilliamsMerges.SingleLinkage(),
                PhasedProgressObserver.nullObserver());
    }

    @Test
    void singleLinkageInsertsEachStructureByItsNearest() {
        // With values 0, 10, 1, 2, index 2 pairs with index 0 first, index 3 joins that pair, and
        // index 1 joins last, as nested clusters 1, 2 and 0.
        IDBasedHierarchicClustering h = SingleLinkage.simpleSingleLinkageClustering(
                Util.linearEuclideanDissimilarityInput(new double[] {0, 10, 1, 2}), ProgressObserver.nullObserver());
        assertEquals("Preferred alignment: LEAF_ALIGNED\n"
                + "CLUSTER ID: 0 (representant index: 0, member count: 4, depth: 1, height: 3, preferred level: 10.0)\n"
                + "  +-- LEAVES: [1]\n"
                + "  +-- CLUSTER ID: 2 (representant index: 0, member count: 3, depth: 1, height: 2, preferred level: 1.0)\n"
                + "        +-- LEAVES: [3]\n"
                + "        +-- CLUSTER ID: 1 (representant index: 0, member count: 2, depth: 1, height: 1, preferred level: 1.0)\n"
                + "              +-- LEAVES: [0, 2]\n", Util.toMultilineString(h, ""));
        // A single structure cannot be clustered and is rejected.
        assertThrows(IllegalArgumentException.class, () -> SingleLinkage.simpleSingleLinkageClustering(
                Util.linearEuclideanDissimilarityInput(new double[] {0}), ProgressObserver.nullObserver()));
        licensed.refused(() -> SingleLinkage.simpleSingleLinkageClustering(VALUES, ProgressObserver.nullObserver()));
    }

    @Test
    void lanceWilliamsRules() {
        // The matrix is built once here and reused below for the cancelled run.
        double[][] d = LanceWilliamsAlgorithm.calculateDissimilarityMatrix(VALUES, ProgressObserver.nullObserver());
        assertEquals(19, d[4][1]);
        LanceWilliamsMerge[] rules = {new LanceWilliamsMerges.Wards(), new LanceWilliamsMerges.SingleLinkage(),
            new LanceWilliamsMerges.CompleteLinkage(), new LanceWilliamsMerges.AverageLinkage()};
        // Root levels per rule, in the order of rules. Single linkage: 20 to its nearest point 6
        // is 14. Complete linkage: 20 to 0 is 20. Average linkage: (20+19+15+14)/4 = 17.
        double[] rootLevels = {25, 14, 20, 17};
        for (int i = 0; i < rules.length; i++) {
            IDBasedHierarchicClustering h = LanceWilliamsAlgorithm.cluster(VALUES, rules[i], PhasedProgressObserver.nullObserver());
            IDBasedHierarchicCluster root = h.roots().get(0);
            assertEquals(rootLevels[i], h.getPreferredAssigner().clusterLevel(root), rules[i].toString());
            // Under every rule, point 4 joins last as a direct leaf of the root, and the root's
            // one child cluster lists members 3, 2, 1, 0.
            assertEquals(List.of(4), root.leaves());
            assertEquals(List.of(3, 2, 1, 0), root.clusters().get(0).members());
        }
        // This observer reports cancelled from the start, so the run must throw
        // CancellationException.
        ProgressObserver cancelled = new ProgressObserver() {
            public void switchToDeterminate(long jobSize) {
            }

            public void worked(long units) {
            }

            public boolean isCancelled() {
                return true;
            }

            public void close() {
            }
        };
        assertThrows(CancellationException.class, () -> LanceWilliamsAlgorithm.cluster(d, rules[0], cancelled));
        // A rule that returns 0 for every updated distance breaks the order of merges, and the
        // message names clusters 1 and 0 at distance 1.0.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> LanceWilliamsAlgorithm.cluster(
                LanceWilliamsAlgorithm.calculateDissimilarityMatrix(VALUES, ProgressObserver.nullObserver()),
                (ni, nj, nk, dij, dik, djk) -> 0, ProgressObserver.nullObserver()));
        assertTrue(e.getMessage().startsWith("Distance of merging clusters 1 - 0 (1.0) must be no worse"), e.getMessage());
        // A 1x1 matrix holds one structure and is rejected.
        assertThrows(IllegalArgumentException.class, () -> LanceWilliamsAlgorithm.cluster(new double[1][1], rules[0],
                ProgressObserver.nullObserver()));
        licensed.refused(() -> singleLinkage());
    }

    @Test
    void sphereExclusion() {
        // Radius 1.5 picks centres 0, 2 and 4, and each takes the neighbours within reach: {0,1},
        // {2,3} and {4}.
        IDBasedSingleLevelClustering fixed = SphereExclusion.fixedSPHEX(1.5, VALUES, PhasedProgressObserver.nullObserver());
        assertEquals("Cluster 0 (representant: 0): 0, 1\nCluster 1 (representant: 2): 2, 3\nCluster 2 (representant: 4): 4\n",
                IDBasedClusterBuilder.toDetailedString(fixed));
        assertEquals(2, fixed.clusterOf(3).get().representant());
        // Both arguments at 2 find two clusters here; a first argument larger than the second is
        // rejected below.
        assertEquals(2, SphereExclusion.adaptiveSPHEX(2, 2, VALUES, PhasedProgressObserver.nullObserver()).clusters().size());
        // sphexCentroids returns only the centre indices.
        assertArrayEquals(new int[] {0, 2, 4},
                SphereExclusion.sphexCentroids(1.5, 5, VALUES, ProgressObserver.nullObserver()).get());
        // Against centres 0 and 4, indices 1-3 (values 1, 5, 6) are all nearer to 0 than to 20.
        assertEquals("Cluster 0 (representant: 0): 0, 1, 2, 3\nCluster 1 (representant: 4): 4\n",
                IDBasedClusterBuilder.toDetailedString(SphereExclusion.sphexClassify(new int[] {0, 4}, VALUES,
                        ProgressObserver.nullObserver())));
        // A radius of 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> SphereExclusion.fixedSPHEX(0, VALUES,
                PhasedProgressObserver.nullObserver()));
        assertThrows(IllegalArgumentException.class, () -> SphereExclusion.adaptiveSPHEX(3, 2, VALUES,
                PhasedProgressObserver.nullObserver()));
        // three structures 0.3 apart: one cluster or three, never two; cancelled if it never ends
        DissimilarityInput equidistant = new DissimilarityInput() {
            @Override
            public int size() {
                return 3;
            }

            @Override
            public double dissimilarity(int i, int j) {
                return i == j ? 0 : 0.3;
            }
        };
        // phases counts every phase the algorithm opens, and isCancelled turns true once there
        // have been more than 1000.
        int[] phases = {0};
        PhasedProgressObserver bounded = Mockito.mock(PhasedProgressObserver.class);
        Mockito.when(bounded.phase(Mockito.anyString())).thenAnswer(call -> {
            phases[0]++;
            return ProgressObserver.nullObserver();
        });
        Mockito.when(bounded.isCancelled()).thenAnswer(call -> phases[0] > 1000);
        // With every pair at 0.3, the result is a single cluster.
        assertEquals(1, SphereExclusion.adaptiveSPHEX(2, 2, equidistant, bounded).clusters().size());
        licensed.refused(() -> SphereExclusion.fixedSPHEX(1.5, VALUES, PhasedProgressObserver.nullObserver()));
    }

    @Test
    void clusteringsAndLevels() {
        IDBasedHierarchicClustering h = singleLinkage();
        assertEquals(1, h.roots().size());
        // The height is 3: root 3 over cluster 2 over the pairs.
        assertEquals(3, h.maxHeight());
        // Index 2 (value 5) is in cluster 1, the {5,6} pair, whose parent is cluster 2; index 4
        // gets -1 because it hangs directly from root 3.
        assertEquals(1, h.clusterOf(2).get().getClusterID());
        assertEquals(1, h.getClusterIndexOf(3));
        assertEquals(2, h.getParentClusterIndexOf(3));
        assertEquals(-1, h.getParentClusterIndexOf(4));
        IDBasedAssigner levels = h.getPreferredAssigner();
        // Three distinct merge levels, at which 3, 2 and 1 clusters remain.
        assertArrayEquals(new double[] {1, 4, 14}, levels.getDistinctClusterLevels());
        assertArrayEquals(new int[] {3, 2, 1}, levels.getClusterCountsForLevels());
        assertEquals(14, levels.maxLevel());
        // In this assigner a leaf sits at level 0.
        assertEquals(0, levels.leafLevel(4));
        // Cutting at 4 gives point 4 alone and one cluster of indices 0-3 with representant 0.
        assertEquals("Cluster 0 (representant: 4): 4\nCluster 1 (representant: 0): 3, 2, 1, 0\n",
                IDBasedClusterBuilder.toDetailedString((IDBasedSingleLevelClustering) levels.partition(4)));
        // The unit-path assigner spaces the levels one apart: 1, 2 and 3.
        IDBasedAssigner unit = h.unitPathAssigner();
        assertArrayEquals(new double[] {1, 2, 3}, unit.getDistinctClusterLevels());

        // root aligned: root at 0, its child at 1, leaves one below their cluster
        IDBasedHierarchicClusterBuilder b = new IDBasedHierarchicClusterBuilder(Alignment.ROOT_ALIGNED);
        // Structures 0 and 1 go into cluster 1 and structure 2 into cluster 0, and then
        // addChildCluster links the two clusters.
        b.addStructureToCluster(0, 1);
        b.addStructureToCluster(1, 1);
        b.addStructureToCluster(2, 0);
        b.addChildCluster(1, 0);
        b.setClusterRepresentant(0, 1);
        b.setClusterRepresentant(2, 0);
        IDBasedHierarchicClustering r = b.build();
        // The child cluster sits at level 1, and leaf 0 two levels down.
        assertEquals(1, r.getPreferredAssigner().clusterLevel(r.roots().get(0).clusters().get(0)));
        assertEquals(2, r.getPreferredAssigner().leafLevel(0));
        // Cutting at level 1 yields two clusters.
        assertEquals(2, r.getPreferredAssigner().partition(1).clusters().size());
        // An assigner whose levels do not fit the built tree makes build(wrong) throw.
        IDBasedAssignerBuilder wrong = new IDBasedAssignerBuilder();
        wrong.setClusterLevel(0, 1);
        wrong.setClusterLevel(1, 2);
        assertThrows(IllegalStateException.class, () -> b.build(wrong));
        licensed.refused(IDBasedClusterBuilder::new);
        licensed.refused(() -> new IDBasedHierarchicClusterBuilder(Alignment.LEAF_ALIGNED));
    }

    @Test
    void builderErrors() {
        IDBasedHierarchicClusterBuilder b = new IDBasedHierarchicClusterBuilder(Alignment.LEAF_ALIGNED);
        // An empty builder cannot build.
        assertThrows(IllegalStateException.class, b::build);
        b.addStructureToCluster(0, 0);
        // A structure that is already in cluster 0 cannot also be added to cluster 1.
        assertThrows(IllegalStateException.class, () -> b.addStructureToCluster(0, 1));
        // Cluster 0 has no representant yet, so build still fails.
        assertThrows(IllegalStateException.class, b::build);
        b.setClusterRepresentant(0, 0);
        // Representant 5 is set on cluster 1 before structure 5 is a member of it.
        b.setClusterRepresentant(5, 1);
        b.addChildCluster(1, 0);
        assertThrows(IllegalStateException.class, () -> b.addChildCluster(1, 2));
        // build also fails in this state.
        assertThrows(IllegalStateException.class, b::build);
        b.addStructureToCluster(5, 1);
        // The new empty cluster takes the next free ID, 2.
        assertEquals(2, b.addNewCluster());
        // After the detach, the listing shows all three clusters with a null parent.
        b.detachToRootCluster(1);
        assertEquals("Cluster 0 (parent: null, representant: 0): structures [0], clusters []\n"
                + "Cluster 1 (parent: null, representant: 5): structures [5], clusters []\n"
                + "Cluster 2 (parent: null, representant: null): structures [], clusters []\n", b.toDetailedString());
    }

    @Test
    void utilRendersAndWalks() {
        IDBasedHierarchicClustering h = singleLinkage();
        // Four clusters with depth 3, counting the root.
        assertEquals(4, Util.countNumberOfClusters(h));
        assertEquals(3, Util.maxDepth(h));
        assertEquals("1,1,1,2", Util.hierarchicIndexOf(2, h));
        assertTrue(Util.toJsonMixed(h).contains("{ \"clusterid\": 2, \"level\": 4.0,"));
        // Leaves are labelled a-e by index within 40 columns, and the root join at level 14
        // reaches furthest left.
        assertEquals("                            +--------+-o d\n"
                + "+---------------------------+        +-o c\n"
                + "|                           +--------+-o b\n"
                + "|                                    +-o a\n"
                + "+--------------------------------------o e\n",
                Util.hierarchyToString(h, h.getPreferredAssigner(), Arrays.asList("a", "b", "c", "d", "e"), 40));
        List<String> walk = new ArrayList<>();
        // Cluster 2's subtree closes before root 3 does, with pair 1 visited before pair 0.
        Util.traverseSimpleDfs(h, (path, c) -> walk.add("pre" + c.getClusterID()), (path, c) -> walk.add("post" + c.getClusterID()));
        assertEquals(List.of("pre3", "pre2", "pre1", "post1", "pre0", "post0", "post2", "post3"), walk);
        // Each visit nests its children's strings, so the post-order result writes the tree back
        // out as text.
        assertEquals(List.of("3(2(1()0()))"), Util.traversePostOrderDFS(new PostOrderDfsVisitor<String>() {
            public boolean skipChildTraversal(IDBasedHierarchicCluster c, int depth) {
                return false;
            }

            public String visit(IDBasedHierarchicCluster c, List<String> children, int depth) {
                return c.getClusterID() + "(" + String.join("", children) + ")";
            }
        }, h));
        // Two points on the diagonal of a 20 by 8 plot: the axis labels and ticks frame the grid,
        // and # marks each point.
        Util.StringScatterPlot plot = new Util.StringScatterPlot();
        plot.addDataPoint(0, 0);
        plot.addDataPoint(2, 2);
        assertEquals("    +--------------+\n2.0 |             #|\n    |              |\n    |              |\n"
                + "    |              |\n0.0 |#             |\n    +--------------+\n     0.0        2.0\n",
                plot.toString(20, 8, true, true));
    }
}
