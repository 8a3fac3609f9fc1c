// Stand-in for the maker's maximum common substructure search. No served package finds the
// largest connected common substructure under these matching rules, so the search is written
// here: a branch and bound over atom mappings grown along bonds.
package com.beldetia.search.mcs;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Finds the largest connected common substructure of two molecules, by bond count.
 */
public class MaxCommonSubstructure {

    private final McsSearchOptions options;
    private SearchMode mode = SearchMode.NORMAL;
    private Molecule a;
    private Molecule b;

    // the search state
    private int[][] bondA;
    private int[][] bondB;
    private boolean[][] atomOk;
    private boolean[][] bondOk;
    private int[] map;
    private int[] status;
    private boolean[] usedB;
    private int best;
    private int[] bestMap;
    private long steps;

    private MaxCommonSubstructure(McsSearchOptions options) {
        this.options = options;
    }

    public static MaxCommonSubstructure newInstance() {
        return newInstance(new McsSearchOptions.Builder().build());
    }

    public static MaxCommonSubstructure newInstance(McsSearchOptions options) {
        return new MaxCommonSubstructure(options);
    }

    public void setSearchMode(SearchMode mode) {
        this.mode = mode;
    }

    public void setMolecules(Molecule query, Molecule target) {
        a = query;
        b = target;
    }

    /**
     * @return an upper bound on the common bond count: for each kind of bond (type and elements,
     * as far as the options match them), the smaller count of the two molecules
     */
    public int calculateUpperBound() {
        Map<String, int[]> counts = new HashMap<>();
        Molecule[] ms = {a, b};
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < ms[k].getBondCount(); i++) {
                counts.computeIfAbsent(label(ms[k].getBond(i)), x -> new int[2])[k]++;
            }
        }
        int bound = 0;
        for (int[] c : counts.values()) {
            bound += Math.min(c[0], c[1]);
        }
        return bound;
    }

    private String label(MolBond bond) {
        int t = options.bondType ? bond.getType() : 0;
        int x = options.atomType ? bond.getAtom1().getAtno() : 0;
        int y = options.atomType ? bond.getAtom2().getAtno() : 0;
        return t + ":" + Math.min(x, y) + ":" + Math.max(x, y);
    }

    /**
     * @return the largest connected common substructure found
     */
    public McsSearchResult find() {
        int na = a.getAtomCount();
        int nb = b.getAtomCount();
        bondA = bondTable(a);
        bondB = bondTable(b);
        boolean[] ringA = rings(a);
        boolean[] ringB = rings(b);
        atomOk = new boolean[na][nb];
        for (int i = 0; i < na; i++) {
            for (int j = 0; j < nb; j++) {
                atomOk[i][j] = options.matches(a.getAtom(i), b.getAtom(j));
            }
        }
        bondOk = new boolean[a.getBondCount()][b.getBondCount()];
        for (int i = 0; i < a.getBondCount(); i++) {
            for (int j = 0; j < b.getBondCount(); j++) {
                bondOk[i][j] = options.matches(a.getBond(i), ringA[i], b.getBond(j), ringB[j]);
            }
        }
        int bound = calculateUpperBound();
        best = -1;
        steps = mode == SearchMode.FAST ? 20000 : 5000000;
        for (int s = 0; s < na && best < bound; s++) {
            for (int t = 0; t < nb && best < bound; t++) {
                if (atomOk[s][t]) {
                    map = new int[na];
                    Arrays.fill(map, -1);
                    status = new int[na];
                    Arrays.fill(status, 0, s, 2);
                    usedB = new boolean[nb];
                    map[s] = t;
                    status[s] = 1;
                    usedB[t] = true;
                    extend(0);
                }
            }
        }
        return new McsSearchResult(result());
    }

    private static int[][] bondTable(Molecule m) {
        Map<MolAtom, Integer> index = new IdentityHashMap<>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            index.put(m.getAtom(i), i);
        }
        int[][] t = new int[m.getAtomCount()][m.getAtomCount()];
        for (int[] row : t) {
            Arrays.fill(row, -1);
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            int x = index.get(m.getBond(i).getAtom1());
            int y = index.get(m.getBond(i).getAtom2());
            t[x][y] = i;
            t[y][x] = i;
        }
        return t;
    }

    private static boolean[] rings(Molecule m) {
        IAtomContainer c = m.toContainer();
        Cycles.markRingAtomsAndBonds(c);
        boolean[] r = new boolean[m.getBondCount()];
        for (int i = 0; i < r.length; i++) {
            r[i] = c.getBond(i).isInRing();
        }
        return r;
    }

    /**
     * Maps the first undecided atom next to the mapped ones to each atom it can take, then leaves
     * it out; a mapped atom must share at least one bond with the mapped ones.
     */
    private void extend(int score) {
        if (score > best) {
            best = score;
            bestMap = map.clone();
        }
        if (--steps < 0) {
            return;
        }
        int next = -1;
        int open = 0;
        for (int i = 0; i < map.length; i++) {
            for (int j = i + 1; j < map.length; j++) {
                if (bondA[i][j] >= 0 && status[i] != 2 && status[j] != 2 && (status[i] == 0 || status[j] == 0)) {
                    open++;
                    if (next < 0) {
                        next = status[i] == 0 && status[j] == 1 ? i : status[j] == 0 && status[i] == 1 ? j : -1;
                    }
                }
            }
        }
        if (next < 0 || score + open <= best) {
            return;
        }
        for (int t = 0; t < usedB.length; t++) {
            if (!usedB[t] && atomOk[next][t]) {
                int gain = 0;
                for (int i = 0; i < map.length; i++) {
                    if (status[i] == 1 && bondA[next][i] >= 0 && bondB[t][map[i]] >= 0
                            && bondOk[bondA[next][i]][bondB[t][map[i]]]) {
                        gain++;
                    }
                }
                if (gain > 0) {
                    map[next] = t;
                    status[next] = 1;
                    usedB[t] = true;
                    extend(score + gain);
                    usedB[t] = false;
                    status[next] = 0;
                    map[next] = -1;
                }
            }
        }
        status[next] = 2;
        extend(score);
        status[next] = 0;
    }

    /**
     * @return the best mapping as a copy of the first molecule without its unmapped atoms and the
     * bonds that are not common
     */
    private Molecule result() {
        Molecule m = a.clone();
        m.clearProperties();
        if (bestMap == null) {
            return new Molecule();
        }
        boolean[] common = new boolean[a.getBondCount()];
        for (int i = 0; i < map.length; i++) {
            for (int j = i + 1; j < map.length; j++) {
                if (bondA[i][j] >= 0 && bestMap[i] >= 0 && bestMap[j] >= 0 && bondB[bestMap[i]][bestMap[j]] >= 0) {
                    common[bondA[i][j]] = bondOk[bondA[i][j]][bondB[bestMap[i]][bestMap[j]]];
                }
            }
        }
        for (int k = common.length - 1; k >= 0; k--) {
            if (!common[k]) {
                m.removeBond(m.getBond(k));
            }
        }
        for (int i = map.length - 1; i >= 0; i--) {
            if (bestMap[i] < 0) {
                m.removeAtom(i);
            }
        }
        return m;
    }
}
