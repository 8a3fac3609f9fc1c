package beldetia.clustering.libmcs;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.descriptors.MDGeneratorException;
import beldetia.license.HasSpecialLicenseRule;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.search.mcs.MaxCommonSubstructure;
import com.beldetia.search.mcs.McsSearchOptions;
import com.beldetia.search.mcs.McsSearchResult;
import com.beldetia.search.mcs.RingHandlingMode;
import com.beldetia.search.mcs.SearchMode;
import com.beldetia.search.mcs.util.McsSearchUtil;
import com.beldetia.search.vf2.Vf2Search;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the molecule clustering algorithm.
 */

@PublicApi
@HasSpecialLicenseRule
public class LibraryMcs implements Licensable{

    /**
     * Logger for LibraryMcs class
     */
    static final Log log = LogFactory.getLog(LibraryMcs.class);

    /** Default value for required cluster count. */
    public final static int DEFAULT_REQUIRED_CLUSTER_COUNT=1;
    /** Default value for the allowed number of hierarchy levels. */
    public final static int DEFAULT_ALLOWED_LEVEL_COUNT=10;

    /**
     * Default value for the upper bound on the number of atoms.
     * Pairs containing a molecule with more atoms than this value
     * are not merged.
     */
    public final static int ATOM_COUNT_UPPER_BOUND = 50;

    /**              
     * Maximum number of cluster levels for which the search options are stored.
     */            
    public static final int MAX_LEVEL_COUNT = 100;

    static final int 
        DEFAULT_FINGERPRINT_LENGTH = 512,
        DEFAULT_FINGERPRINT_PATH 	= 5,
        DEFAULT_FINGERPRINT_BITS 	= 1
        ;

    /**
     * The mode of Maximum Common Substructure search. 
     * @see beldetia.clustering.libmcs.LibraryMcs#setMCSMode(SearchMode) 
     */
    public static final SearchMode DEFAULT_MCS_MODE = SearchMode.FAST;

    /**
     * When this option turned on MCS keep the rings intact. 
     * When MCS options keep the rings intact every atom in the result MCS is
     * either a ring atom or a non-ring atom in both input structures.
     * When off, the result MCS may contain ring atoms that are
     * non-ring atoms in the input structures.     
     * The default is <code>true</code>
     * @see beldetia.clustering.libmcs.LibraryMcs#setKeepRings(boolean)
     */
    public static final boolean DEFAULT_KEEP_RINGS_MODE = true;

    /**
     * MCS considers identical only atoms with identical atom type
     * unless this option turned off. The default is <code>true</code>
     * @see beldetia.clustering.libmcs.LibraryMcs#setAtomTypeMatch(boolean) 
     */
    public static final boolean DEFAULT_ATOM_TYPE_MATCH = true;

    /**
     * In the result MCS every bond corresponds to exactly one bond in either molecules
     * and they have the same bond order (single, double, triple etc.).
     * Turn it off and the result MCS will contain bonds that may have different order in the 
     * two molecules or if one is single, the other is aromatic bond. Also turning
     * off this options can result in higher number of "virtual bonds", aka
     * two atoms of MCS are connected by bond in one molecule but not in the other.
     * The default is <code>true</code>
     * @see beldetia.clustering.libmcs.LibraryMcs#setBondTypeMatch(boolean)
     */
    public static final boolean DEFAULT_BOND_TYPE_MATCH = true;

    /**
     * MCS considers identical only atoms with identical charge
     * unless this option turned off. The default is <code>true</code>
     * <code>true</code> means that matching atoms have identical charges
     * @see beldetia.clustering.libmcs.LibraryMcs#setChargeMatch(boolean)
     */
    public static final boolean DEFAULT_CHARGE_MATCH = true;

    /**
     * MCS considers identical only atoms with identical radicalstates
     * unless this option turned off. The default is <code>true</code>
     * <code>true</code> means that matching atoms have identical radicals
     * @see beldetia.clustering.libmcs.LibraryMcs#setRadicalMatch(boolean)
     */
    public static final boolean DEFAULT_RADICAL_MATCH = true;

    /** 
     * If option is switched off, two atoms can match even
     * if they have different isotope marks. The standard
     * value is <code>true</code>:
     * <code>true</code> means that matching atoms have identical isotopic composition
     * @see beldetia.clustering.libmcs.LibraryMcs#setIsotopeMatch(boolean)
     */
    public static final boolean DEFAULT_ISOTOPE_MATCH = true;

    /**
     * If MCS consists of only one atom the relationship between the two
     * input structures could be insignificant. This option can
     * be used to express the measure of significance i.e. minimum the
     * number of bonds required for MCS to be considered.
     */
    public static final int DEFAULT_MIN_MCS_SIZE = 9;

    private int requiredClusterCount = DEFAULT_REQUIRED_CLUSTER_COUNT;
    private int allowedLevelCount = DEFAULT_ALLOWED_LEVEL_COUNT;

    /**
     * Options recorded per level. A new field must be added to both the copy constructor and
     * customEquals, or step() will not see changes to it.
     */
    static class SearchOptions {
        public int minMCSSize = DEFAULT_MIN_MCS_SIZE;
        public boolean keepRings = DEFAULT_KEEP_RINGS_MODE;
        public boolean atomTypeMatch = DEFAULT_ATOM_TYPE_MATCH;
        public boolean bondTypeMatch = DEFAULT_BOND_TYPE_MATCH;
        public boolean chargeMatch = DEFAULT_CHARGE_MATCH;
        public boolean radicalMatch = DEFAULT_RADICAL_MATCH;
        public boolean isotopeMatch = DEFAULT_ISOTOPE_MATCH;

        SearchOptions() {
        }

        /**
         * Snapshot copy, so later setter calls do not alter a level already recorded.
         */
        SearchOptions(SearchOptions c) {
            minMCSSize = c.minMCSSize;
            keepRings = c.keepRings;
            atomTypeMatch = c.atomTypeMatch;
            bondTypeMatch = c.bondTypeMatch;
            chargeMatch = c.chargeMatch;
            radicalMatch = c.radicalMatch;
            isotopeMatch = c.isotopeMatch;
        }

        public boolean customEquals(SearchOptions o) {
            return o != null &&
                minMCSSize == o.minMCSSize &&
                keepRings == o.keepRings &&
                atomTypeMatch == o.atomTypeMatch &&
                bondTypeMatch == o.bondTypeMatch &&
                chargeMatch == o.chargeMatch &&
                radicalMatch == o.radicalMatch &&
                isotopeMatch == o.isotopeMatch;
        }
    }

    private SearchMode MCSmode = DEFAULT_MCS_MODE;
    private int atomCountUpperBound = ATOM_COUNT_UPPER_BOUND;
    private final MGraph clusters;
    private final CFParameters cfp;
    private ArrayList<MBaseNode> openedNodes = new ArrayList<MBaseNode>();
    private int openedNodesCount;
    private ChemicalFingerprint[] cfps;
    private ArrayList<MBaseNode> newNodes = null;
    private ChemicalFingerprint[] newCfps;
    private int newNodesCount;
    private int inputStructureCount = 0;
    private int levelCount = 0;
    private int nextClusterId = 0;
    private SearchOptions[] searchOptions;
    private final SearchOptions currentSearchOptions = new SearchOptions();

    private MaxCommonSubstructure mcsSearch = MaxCommonSubstructure.newInstance();
    private Vf2Search ssSearch = new Vf2Search();
    private SimilarityMatrix simMatr = null;
    
    private static final int SIMILARITY_CALC_TIME = 0;
    private static final int SIMILARITY_SEARCH_TIME = 1;
    private static final int MCS_TIME = 2;
    private static final int SSS_TIME = 3;
    private static final int TIME_COMPONENT_COUNT = 4;

    /**
     * Initial per-call time estimates in milliseconds, indexed by the *_TIME constants.
     * updateTimeStatistics refines them.
     */
    private final int[] unitTime = new int[] {2,1,300,10};
    private final long[] timeTotal = new long[TIME_COMPONENT_COUNT];
    private final long[] timeStat = new long[TIME_COMPONENT_COUNT];
    private final int[] samplingCount = new int[TIME_COMPONENT_COUNT];
    /**
     * Number of calls per sampling window, in the same index order as unitTime.
     */
    private final int[] samplingFreq = new int[] {1000,10000,50,1000};
    private final int[] avgClusterSize = new int[] { 2 };
    private long startTime, stopTime;
    private int mcsCalls = 0;
    private int mcsOK = 0;
    private int sssCalls = 0;
    private int sssOK = 0;

    public final static int 
        TERMINATION_UNKNOWN=0,
        TERMINATION_ERROR=1,
        TERMINATION_LEVEL_COUNT=2,
        TERMINATION_CLUSTER_COUNT=3,
        TERMINATION_MCS_SIZE_LIMIT=4,
        TERMINATION_CANCEL=5,
        TERMINATION_SAME_PARAMETERS=6,
        TERMINATION_STEP_NOT_ALLOWED=7;

    /**
     * Indexed by the TERMINATION_* codes, so the entries must stay in code order.
     */
    private static final String[] TERMINATION_EXPLANATION = new String[]{
        "Clustering stopped for an unknown reason.",    
        "Clustering stopped due to an internal error.",
        "Clustering terminated normally. Maximum allowed number of levels was reached.",
        "Clustering terminated normally. Top level cluster count was reached.",
        "Clustering terminated normally. Minimal MCS size limit was reached.",
        "Clustering was cancelled by user. ",
        "Nothing to do, MCS parameters have not been changed from last level.",
        "step() is not allowed prior to search()."
        };

    private int terminationCondition = TERMINATION_UNKNOWN;

    private String licenseEnvironment = "";

    /** {@inheritDoc}
     */
    public final boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("JKlustor",licenseEnvironment);
    }

    /**
     * {@inheritDoc}
     */
    public final void setLicenseEnvironment(String environment) {
        this.licenseEnvironment = environment;
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("JKlustor",licenseEnvironment);
    }

    LibraryMcs(MGraph clusteredGraph) throws LicenseException {
        checkLicense();
        clusters = clusteredGraph;
        // All fingerprints, whether generated or rebuilt from stored data, share these parameters,
        // which are taken from the graph so their lengths agree.
        cfp = create(clusteredGraph.getFingerprintLength(),clusteredGraph.getFingerprintPath(),clusteredGraph.getFingerprintBits());
    }

    private static CFParameters create(int fingerprintLength,int fingerprintPath,int fingerprintBits) {
        CFParameters cfp = new CFParameters();
        cfp.setLength(fingerprintLength);
        cfp.setBondCount(fingerprintPath);
        cfp.setBitCount(fingerprintBits);
        return cfp;
    }
    
    /**
     * Creates a new clustering instance from default cluster graph.
     */
    public LibraryMcs() throws LicenseException {
        this(new MGraph(DEFAULT_FINGERPRINT_LENGTH, DEFAULT_FINGERPRINT_PATH, DEFAULT_FINGERPRINT_BITS));
    }

    /**
     * Reset the clustering by removing all clusters but leaves the leaf nodes intact.
     * That is the clustering can be re-run with different option values without
     * reading the input molecules again.
     * @see beldetia.clustering.libmcs.LibraryMcs#getStopCause()
     */
    public void reset() {
        // Requires an earlier search(), since newNodes and simMatr are created there. The leaf
        // nodes are read before the graph is cleared.
        nextClusterId = 0;
        levelCount = 1;
        openedNodes.clear();
        openedNodesCount = 0;
        newNodes.clear();
        newNodesCount = 0;
        clusters.getLeafNodes(openedNodes);
        openedNodesCount = openedNodes.size();
        sort();
        getCFPs();
        clusters.clear();
        inputStructureCount = openedNodesCount;
        nextClusterId = inputStructureCount;
        simMatr.clear();
    }

    /**
     * Selection sort on the integer "ID" property. It restores the order in which the molecules
     * were added, so indexes match the original input again. Every ID must parse as an int.
     */
    private void sort() {
        for (int sortedTo = 0; sortedTo < openedNodes.size()-1; sortedTo++) {
           int currentID = Integer.parseInt(openedNodes.get(sortedTo).getProperty("ID")); 	
           int minPos = findMinPos(sortedTo+1);
           int minID = Integer.parseInt(openedNodes.get(minPos).getProperty("ID")); 	
           if (minID < currentID) {
               MBaseNode current = openedNodes.get(sortedTo);
               openedNodes.set(sortedTo,openedNodes.get(minPos));
               openedNodes.set(minPos,current);
           }
        }
    }

    private int findMinPos(int from) {
        int minPos = from;
        int min = Integer.parseInt(openedNodes.get(minPos).getProperty("ID"));
        for(int i = from+1; i < openedNodes.size(); i++) {
            int id = Integer.parseInt(openedNodes.get(i).getProperty("ID"));
            if (id < min) {
                min = id;
                minPos = i;
            }
        }
        return minPos;
    }
    
    /**
     * Defines the required top level cluster count
     */
    public void setRequiredClusterCount(int requiredClusterCount) {
        this.requiredClusterCount = requiredClusterCount;
    }

    /**
     * Defines the allowed number of hierarchy levels.
     */
    public void setAllowedLevelCount(int allowedLevelCount) {
        this.allowedLevelCount = allowedLevelCount;
    }

    /**
     * Defines an upper limit on the number of atoms in the imported molecules.
     * Pairs containing a molecule with more atoms than the given value
     * are not merged.
     * The default value is 50.
     * @see beldetia.clustering.libmcs.LibraryMcs#ATOM_COUNT_UPPER_BOUND
     */
    public void setAtomCountUpperBound(int atomCountUpperBound) {
        this.atomCountUpperBound = atomCountUpperBound;
    }

    /**
     * Defines the mode of MCS search. 
     * @see com.beldetia.search.mcs.SearchMode 
     * and
     * @see beldetia.clustering.libmcs.LibraryMcs#DEFAULT_MCS_MODE
     */
    public void setMCSMode(SearchMode mode) {
        MCSmode = mode;
    }
    
    /**
     * Defines the minimum number of bonds an MCS must have to be considered.
     * @see beldetia.clustering.libmcs.LibraryMcs#DEFAULT_MIN_MCS_SIZE
     */
    public void setMinimumMCSSize(int mcsSize) {
        currentSearchOptions.minMCSSize = mcsSize;
    }
    
    /**
     * Defines whether MCS should keep the rings intact.
     * That is atoms in the result MCS might not alternate
     * between chain atom and ring atom state.
     * @see beldetia.clustering.libmcs.LibraryMcs#DEFAULT_KEEP_RINGS_MODE
     */
    public void setKeepRings(boolean v) {
        currentSearchOptions.keepRings = v;
    }

    /**
     * Defines whether only atoms with identical atom type
     * should be matched. 
     * @see beldetia.clustering.libmcs.LibraryMcs#DEFAULT_ATOM_TYPE_MATCH
     */
    public void setAtomTypeMatch(boolean v) {
        currentSearchOptions.atomTypeMatch = v;
    }

    /**
     * Defines whether only bonds with identical orders
     * in both inputs should match.
     * @see beldetia.clustering.libmcs.LibraryMcs#DEFAULT_BOND_TYPE_MATCH
     */
    public void setBondTypeMatch(boolean v) {
        currentSearchOptions.bondTypeMatch = v;
    }

    /**
     * Defines whether atoms with identical formal charges 
     * should be matched. 
     * @see beldetia.clustering.libmcs.LibraryMcs#DEFAULT_CHARGE_MATCH
     */
    public void setChargeMatch(boolean v) {
        currentSearchOptions.chargeMatch = v;
    }

    /**
     * Defines whether atoms with identical radical state
     * should be matched. 
     * @see beldetia.clustering.libmcs.LibraryMcs#DEFAULT_RADICAL_MATCH
     */
    public void setRadicalMatch(boolean v) {
        currentSearchOptions.radicalMatch = v;
    }

    /**
     * Defines whether atoms with identical isotope numbers should match.
     * @see beldetia.clustering.libmcs.LibraryMcs#DEFAULT_ISOTOPE_MATCH 
     */
    public void setIsotopeMatch(boolean v) {
        currentSearchOptions.isotopeMatch = v;
    }

    /**
     * Converts the input molecule to MBaseNode and
     * and adds it to the current cluster list.
     * Can be used to do the step-by-step clustering from e.g.
     * a file.
     */
    public void addMolecule(Molecule mol) {
        MBaseNode newNode = new SimpleMoleculeNode(mol);
        // The ID is the node's position in openedNodes. It is stored both as the node ID and as
        // the "ID" string property that sort() reads to restore input order.
        int cid = openedNodes.size();
        newNode.setID(cid);
        newNode.setProperty("ID",Integer.toString(cid));
        // The fingerprint is kept as byte data on the node and rebuilt into cfps by getCFPs() at
        // search time.
        ChemicalFingerprint cfp = generateCFp(mol);
        newNode.setPropertyObject(CF_DATA_LABEL,cfp.toData());
        openedNodes.add(newNode);
        inputStructureCount = openedNodes.size();
        openedNodesCount++;
        nextClusterId++;
    }

    /**
     * Execute multiple level clustering, finishes with success when the 
     * upper-most level is reached, or the allowed maximum level count
     * or required cluster units is resolved.
     * To run th algorithm step after step you need to not call this function
     * but do the same loop as in this function but instead of calling
     * search(), simply call step() till finished.
     */
    public boolean search() throws InterruptedException {
        startTime = System.currentTimeMillis();
        terminationCondition = TERMINATION_UNKNOWN;
        initSearch();
        levelCount = 1;
        nextClusterId = inputStructureCount = openedNodes.size();
        boolean merged = clusterOneLevel();
        // sleep throws InterruptedException if the thread was interrupted, which lets a cancelled
        // run stop between levels.
        Thread.sleep(1);
        while (merged && !finished()) {
            gatherOpenedNodes();
            merged = clusterOneLevel();
            Thread.sleep(1);
        }
        // If the last level merged, the loop stopped before gathering, so the top clusters are
        // still in newNodes. Otherwise the failed level added nothing, and the top is the open
        // list.
        ArrayList<MBaseNode> toplevel = merged ? newNodes : openedNodes;
        for(int i = 0; i < toplevel.size(); i++){
            MBaseNode n = toplevel.get(i);
            n.setID(nextClusterId++);
            clusters.addNode(n);
        }
        // A level with no merge ends the run as the MCS size limit, overriding any earlier
        // condition but an error.
        if (!merged && terminationCondition != TERMINATION_ERROR) {
            terminationCondition = TERMINATION_MCS_SIZE_LIMIT;
        } else {
            // Leaves the top level in openedNodes, which is the state step() expects.
            gatherOpenedNodes();
        }
        stopTime = System.currentTimeMillis();
        return terminationOk();
    }

    /**
     * Clusters the molecules on the current topmost level (one step in the clustering).  
     * @return <code>true</code> if the top-most cluster level was reached.
     * When you use step() you need to care about saving results and so on.
     */
    public boolean step() {
        // search() or reset() sets levelCount to 1, so 0 means neither has run.
        if (levelCount == 0) {
            terminationCondition = TERMINATION_STEP_NOT_ALLOWED;
            return false;
        }
        // Only the fields in SearchOptions are compared. Changing just the MCS mode or the atom
        // count bound is reported as same parameters.
        if (currentSearchOptions.customEquals(searchOptions[levelCount-1])) {
            terminationCondition = TERMINATION_SAME_PARAMETERS;
            return false;
        }
        // The new level replaces the old root. After a step that merges, the run counts as ending
        // on the MCS limit. A step that merges nothing leaves the previous condition in place,
        // unless it failed with an error.
        if (clusterOneLevel()) {
            clusters.dropOldRoot();
            for (int i=0;i<newNodes.size();i++) {
                MBaseNode n = newNodes.get(i);
                n.setID(nextClusterId++);
                clusters.addNode(n);
            }
            terminationCondition = TERMINATION_MCS_SIZE_LIMIT;
            gatherOpenedNodes();
        }
        return terminationOk();
    }

    /**
     * Only these two conditions count as success. Reaching the level limit returns false.
     */
    private boolean terminationOk() {
        return terminationCondition == TERMINATION_CLUSTER_COUNT ||
            terminationCondition == TERMINATION_MCS_SIZE_LIMIT;
    }

    private void initSearch() {
        alloc();
        getCFPs();
    }

    /**
     * Runs once per instance. The arrays are sized from the nodes open at the first search, so
     * every molecule must be added before then.
     */
    private void alloc() {
        if (simMatr != null) return;
        simMatr = new SimilarityMatrix(openedNodesCount);
        simMatr.maxMemoryKB(45536);
        simMatr.initialize();
        cfps = new ChemicalFingerprint[openedNodes.size()];
        newNodes = new ArrayList<MBaseNode>();
        newCfps = new ChemicalFingerprint[openedNodes.size()];
        searchOptions = new SearchOptions[MAX_LEVEL_COUNT];
    }

    private void getCFPs() {
        for(int i = 0; i < openedNodes.size(); i++){
            SimpleMoleculeNode n = (SimpleMoleculeNode) openedNodes.get(i);
            byte[] b = (byte[]) n.getPropertyObject(CF_DATA_LABEL);
            cfps[i] = fromData(b);
        }
    }

    private ChemicalFingerprint generateCFp(Molecule m) {
        ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
        try {
            cf.generate(m);
            return cf;
        } catch (MDGeneratorException e) {
            throw new IllegalArgumentException("Fingerprint generation failed: " + e.getMessage(), e);
        }
    }

    private ChemicalFingerprint fromData(byte[] b) {
        ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
        cf.fromData(b);
        return cf;
    }

    /**
     * minFragmentSize and connectedMode are fixed. The user's minimum MCS size is enforced
     * afterwards against bond counts, not through these options.
     */
    private void initSearchers() {
        McsSearchOptions opts =
            new McsSearchOptions.Builder()
            .atomTypeMatching(currentSearchOptions.atomTypeMatch)
            .bondTypeMatching(currentSearchOptions.bondTypeMatch)
            .chargeMatching(currentSearchOptions.chargeMatch)
            .isotopeMatching(currentSearchOptions.isotopeMatch)
            .radicalMatching(currentSearchOptions.radicalMatch)
            .minFragmentSize(1)
            .connectedMode(true)
            .ringHandlingMode(currentSearchOptions.keepRings ? RingHandlingMode.KEEP_RINGS : RingHandlingMode.IGNORE)
            .build();

        this.mcsSearch = MaxCommonSubstructure.newInstance(opts);
        this.mcsSearch.setSearchMode(MCSmode);

        // The substructure options are derived from the MCS options, so SSS checks use the same
        // atom and bond matching rules as the MCS search.
        this.ssSearch = new Vf2Search(McsSearchUtil.createCompatibleSssSearchOptions(opts));
    }

    MGraph getResultGraph() {
        return clusters;
    }
    
    public class ClusterEnumerator {

        MBaseNode lastNodeOnCurrentLevel;
        MBaseNode currentNode;
        MBaseNode rootNode;
        private boolean hasNext;
        private boolean leavesOnly=false;

        protected ClusterEnumerator(MGraph g,boolean leavesOnly) {
            this(g,leavesOnly,false);
        }

        protected ClusterEnumerator(MGraph g,boolean leavesOnly,boolean selectedOnly) {
            this.leavesOnly = leavesOnly;
            rootNode = g.getRootNode();
            hasNext = rootNode.hasChildren();
            lastNodeOnCurrentLevel = rootNode.getLastChild();
            currentNode = rootNode.getFirstChild();
            clusters.setNodeProperties();
        }

        public boolean hasNext() {
            return hasNext;
        }
        
        /**
         * Works on a clone, so the node's molecule keeps its binary data. The output carries the
         * fingerprint as a string under CF and clears CFDATA.
         */
        private Molecule convertCFDataProperty(Molecule molecule) {
            Molecule ret = molecule.clone();
            assert ret.getPropertyCount() == molecule.getPropertyCount() ;
            byte[] b = (byte[]) ret.getPropertyObject(CF_DATA_LABEL);
            if(b!=null){
                ChemicalFingerprint fp = new ChemicalFingerprint(cfp);
                fp.fromData(b);
                ret.setProperty(CF_LABEL,fp.toString());
                ret.setProperty(CF_DATA_LABEL,null);
            }
            return ret;
        }

        /**
         * Pre-order walk: a node is returned before its children. With leavesOnly, a node that has
         * children is skipped by recursing to its first child.
         */
        public Molecule next() {
            MBaseNode ret = currentNode;
            ret.convertPropertiesToStringProperties();
            if (currentNode.hasChildren()) {
                currentNode = currentNode.getFirstChild();
                lastNodeOnCurrentLevel = currentNode.getParent().getLastChild();
                if (!leavesOnly)
                    return convertCFDataProperty(ret.getMoleculeWithProperty());
                else
                    return next();
            }
            
            if (currentNode != lastNodeOnCurrentLevel) {
                currentNode = currentNode.getFollower();
                return convertCFDataProperty(ret.getMoleculeWithProperty());
            }
            
            if (currentNode.getParent() == rootNode) {
                hasNext = false;
                return convertCFDataProperty(ret.getMoleculeWithProperty());
            }

            // The last sibling at this level is done, so the walk climbs to the parent's next
            // sibling.
            currentNode = currentNode.getParent().getFollower();
            lastNodeOnCurrentLevel = currentNode.getParent().getLastChild();
            
            // A position just past the last child means that level is exhausted too, so the walk
            // keeps climbing. It ends when the root's children run out.
            while( currentNode == lastNodeOnCurrentLevel.getFollower()) {
                if (currentNode.getParent() == rootNode) {
                    hasNext = false;
                    return convertCFDataProperty(ret.getMoleculeWithProperty());
                }
                currentNode = currentNode.getParent().getFollower();
                lastNodeOnCurrentLevel = currentNode.getParent().getLastChild();
            }

            return convertCFDataProperty(ret.getMoleculeWithProperty());            
        }
    }
       
    public ClusterEnumerator getClusterEnumerator(boolean leavesOnly) {
        return new ClusterEnumerator(clusters,leavesOnly);
    }

    public ClusterEnumerator getClusterEnumerator(boolean leavesOnly, boolean selectedOnly) {
        return new ClusterEnumerator(clusters,leavesOnly,selectedOnly);
    }

    /**
     * Returns the code of the reason why clustering stopped.
     */
    public int getStopCause() {
        return terminationCondition;
    }

    /**
     * Returns a printable explanation of the cause of clustering stop.
     */
    public String getStopCauseExplanation() {
        return TERMINATION_EXPLANATION[terminationCondition];
    }

    String getDiagnosticMessage() {
        return "MCS calls = "+mcsCalls+" Hits = "+mcsOK+"\n"+
            "SSS calls = "+sssCalls+" Hits = "+sssOK+"\n"+
            "MCS time: "+timeTotal[MCS_TIME]+" (avg: "+unitTime[MCS_TIME]+" )\n"+
            "SSS time: "+timeTotal[SSS_TIME]+" (avg: "+unitTime[SSS_TIME]+" )\n"+
            "Similarity search time: "+timeTotal[SIMILARITY_SEARCH_TIME]+" (avg: "+unitTime[SIMILARITY_SEARCH_TIME]+" )\n"+
            "Similarity calc. time: "+timeTotal[SIMILARITY_CALC_TIME]+" (avg: "+unitTime[SIMILARITY_CALC_TIME]+" )\n";
    }

    /**
     * Returns the number of structures read on input.
     */
    public int getInputStructureCount() {
        return inputStructureCount;
    }
    
    /**
     * Returns the number of cluster levels generated.
     */
    public int getLevelCount() {
        return levelCount;
    }

    /**
     * Total number of new clusters that were created. The sum of number of clusters generated
     * on all cluster levels.
     */
    public int getTotalClusterCount() {
        // Counts every ID handed out after the inputs, including IDs for carried-up copies and
        // reassigned top-level nodes.
        return nextClusterId - inputStructureCount;
    }

    /**
     * Returns the number of clusters on the topmost level.
     */
    public int getTopLevelClusterCount() {
        int n = newNodes==null? 0 : newNodes.size();
        return levelCount == 1 ? n : openedNodesCount+n;
    }

    /**
     * Returns the number of structures not merged yet (singleton clusters on current level). 
     */
    int getOpenedNodeCount() {
        return openedNodesCount;
    }

    long getRunningTime() {
        return stopTime-startTime;
    }
    
    /**
     * Rough estimate in seconds of the remaining work, built from the per-call estimates in
     * milliseconds. For example, with 100 open nodes, an average cluster size of 2 and the initial
     * estimates: 50 MCS calls × (300+1) plus 5000 SSS pairs × 10 gives 65050 ms for the current
     * level alone.
     */
    long getRemainingTime() {
        int mcsCountOnCurrentLevel = openedNodes.size()/avgClusterSize[0];
        int sssCountOnCurrentLevel = (openedNodes.size() * openedNodes.size())/2;

        long currentLevelCompletionTime = mcsCountOnCurrentLevel*(unitTime[MCS_TIME]+unitTime[SIMILARITY_SEARCH_TIME]) +
            sssCountOnCurrentLevel*unitTime[SSS_TIME];

        int remainingClusterCount = getTopLevelClusterCount()-1;
        long totalTime = remainingClusterCount*(unitTime[MCS_TIME]+unitTime[SIMILARITY_CALC_TIME])+
            remainingClusterCount*remainingClusterCount*(unitTime[SIMILARITY_SEARCH_TIME]+unitTime[SSS_TIME])+
            currentLevelCompletionTime;

        return totalTime/1000;
    }
    
    int getLengthOfTask() {
        return inputStructureCount;
    }

    int getCurrent() {
        return inputStructureCount-openedNodesCount;
    }

    /**
     * levelCount has already been incremented past the level just built. newNodes still holds that
     * level, because this check runs before the gather.
     */
    private boolean finished() {
        if (levelCount == allowedLevelCount) {
            terminationCondition = TERMINATION_LEVEL_COUNT;
            return true;
        }
        if (newNodes.size() <= requiredClusterCount) {
            terminationCondition = TERMINATION_CLUSTER_COUNT;
            return true;
        }
        return false;
    }

    /**
     * Promotes the level just built to be the open set. The two lists and the two fingerprint
     * arrays are swapped rather than reallocated, so the old open list is cleared and reused to
     * collect the next level. Both arrays were sized once to the input count, and a level never
     * has more nodes than the one below it, so they always fit.
     */
    private void gatherOpenedNodes() {
        ArrayList<MBaseNode> swapNodes = openedNodes;		
        openedNodes = newNodes;
        newNodes = swapNodes;
        openedNodesCount = openedNodes.size();
        ChemicalFingerprint[] swapCfps = cfps;
        cfps = newCfps;
        newCfps = swapCfps;
        newNodes.clear();
        newNodesCount = 0;
    }

    /**
     * Builds one level from the open nodes. Returns false, with nothing added to the level, when
     * no pair could be merged. A level that fails with an error also returns false, records
     * TERMINATION_ERROR and may leave the pairs it merged in the graph. Returns true after every
     * open node has either joined a cluster or been carried up unchanged.
     */
    private boolean clusterOneLevel() {
        try {
            initSimilars();
            boolean merged = false;
            // A merge call that fails still removes the pair it tried, so the matrix eventually
            // drains. renew() is called once it reports empty, and the loop goes on only if the
            // matrix holds pairs again afterwards.
            while(!simMatr.empty()){
                merged |= merge();
                if (simMatr.empty()) {
                    simMatr.renew();
                }
            }
            if (!merged) { // no nodes were merged on this level
                return false;
            }

            // Nodes still present in the matrix were never merged. Each gets a copy one level up,
            // with the original as its only child, and keeps its fingerprint. cfps[i] lines up
            // with openedNodes index i.
            for(int i=0; i< openedNodes.size(); i++){
                if (!simMatr.isDeleted(i)) {
                    MBaseNode n = openedNodes.get(i);
                    MBaseNode newCluster = n.copy();
                    newCluster.setID(nextClusterId++);
                    clusters.addNode(newCluster,n);
                    newNodes.add(newCluster);
                    newCfps[newNodesCount++] = cfps[i];
                }
            }
            // Stores the options used for the level at its index before levelCount moves on.
            // step() later reads them back at levelCount-1 to detect unchanged settings.
            // levelCount must therefore stay below MAX_LEVEL_COUNT.
            searchOptions[levelCount] = new SearchOptions(currentSearchOptions);
            levelCount++;
            return true;
        } catch (Heap.HeapException e) {
            e.printStackTrace();
            terminationCondition = TERMINATION_ERROR;
            return false;
        } catch (MDGeneratorException e) {
            System.err.println("Failed to import structure, skipped.\n"+e.getMessage());
            e.printStackTrace();
            terminationCondition = TERMINATION_ERROR;
            return false;
        }
    }

    /**
     * Tries the pair the matrix ranks most similar. On any rejection only the pair is dropped, so
     * each molecule can still pair with others. On success both molecules leave the matrix.
     */
    private boolean merge() {
        int index1;
        MBaseNode n1 = openedNodes.get(index1=simMatr.getSimIndex1());
        int index2;
        MBaseNode n2 = openedNodes.get(index2=simMatr.getSimIndex2());
        Molecule m1 = n1.getMolecule();
        Molecule m2 = n2.getMolecule();

        if ((m1.getAtomCount() > atomCountUpperBound) || (m2.getAtomCount() > atomCountUpperBound)) {
            simMatr.deleteMostSimilarPair();
            return false;
        }
        Molecule mcs = findMCS(m1,m2,cfps[index1],cfps[index2]);
        if (mcs == null) {
            simMatr.deleteMostSimilarPair();
            return false;
        }
        MBaseNode newCluster = createCluster(mcs);
        if (newCluster == null) {
            simMatr.deleteMostSimilarPair();
            return false;
        }
        clusters.addNode(newCluster, n1);
        clusters.addNode(newCluster, n2);
        // Both members of the pair now belong to the new cluster. This count feeds getCurrent()
        // progress.
        openedNodesCount-=2;
        simMatr.deleteMostSimilarMolecules();
        newNodes.add(newCluster);
        // The cluster's fingerprint is built from the MCS, not from its members. It is stored at
        // the same index as the cluster in newNodes.
        newCfps[newNodesCount++] = generateCFp(mcs);

        // Pulls in every other open node that contains the MCS, so one merge can collect more than
        // two members.
        expandCluster(newCluster,mcs,newCfps[newNodesCount-1]);

        return true;
    }


    private Molecule findMCS(Molecule m1, Molecule m2, ChemicalFingerprint f1, ChemicalFingerprint f2) {
        long t0 = System.currentTimeMillis();
        Molecule mcs=null;

        try {
            // When one molecule is a substructure of the other, the smaller one is itself the MCS
            // and the full MCS search is skipped. This shortcut still applies the minimum bond
            // count to both molecules.
            if (checkSSS(m1,m2,f1,f2) && m1.getBondCount() >= currentSearchOptions.minMCSSize && m2.getBondCount() >= currentSearchOptions.minMCSSize) {
                // one molecule contains the other: the smaller one is the MCS
                mcs = (m1.getAtomCount() < m2.getAtomCount()) ? m1 : m2;
                mcsOK++;
            } else {
                initSearchers();
                mcsSearch.setMolecules(m1, m2);
                // The upper bound lets the costly find() be skipped for pairs that could never
                // reach the minimum bond count.
                if (mcsSearch.calculateUpperBound() >= currentSearchOptions.minMCSSize) {
                    McsSearchResult res = mcsSearch.find();

                    if(res.getBondCount() >= currentSearchOptions.minMCSSize) {
                            mcs = res.getAsMolecule();
                            mcsOK++;
                    }
                } 
            }
            long t1 = System.currentTimeMillis();
            updateTimeStatistics(MCS_TIME,t0,t1);
            mcsCalls++;

            return mcs;
        } catch (Exception e) {
            // Any failure in the searches is treated as "no MCS" for this pair. In that case
            // neither the timing statistics nor mcsCalls are updated.
            System.err.println("Something went wrong... Ignored, clustering continued.");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The smaller molecule by atom count is the query. With equal counts m2 is the query, which
     * matches findMCS picking m2 as the MCS on a tie.
     */
    private boolean checkSSS(Molecule m1, Molecule m2, ChemicalFingerprint f1, ChemicalFingerprint f2) {

        Molecule qm = m2;
        Molecule tm = m1;
        ChemicalFingerprint qfp = f2;
        ChemicalFingerprint tfp = f1;

        if (m1.getAtomCount()<m2.getAtomCount()) {
            qm = m1; tm = m2;
            qfp = f1; tfp = f2;
        }
        
        // Fingerprint screen: a query whose bits are not all set in the target's fingerprint
        // cannot be its substructure, so the VF2 search is avoided.
        if (!qfp.isSubSetOf(tfp)) {
            return false;
        }
        
        // The searchers are rebuilt from currentSearchOptions on each comparison, so option
        // setters called between step() calls take effect.
        initSearchers();

        ssSearch.setQuery(qm);
        ssSearch.setTarget(tm);
        return ssSearch.hasNextHit();        
    }

    private MBaseNode createCluster(Molecule mcs) {
        MBaseNode newCluster = new SimpleMoleculeNode(mcs);
        newCluster.setID(nextClusterId++);
        return newCluster;
    }

    /**
     * Only nodes still in the matrix are tested, and the MCS fingerprint screens them before the
     * substructure search. A node that matches leaves the matrix, so it cannot be merged again on
     * this level.
     */
    private void expandCluster(MBaseNode cluster, Molecule mcs, ChemicalFingerprint mcsCF) {
        // Starts at 2 for the pair already merged.
        int elementCount=2;
        long t0 = System.currentTimeMillis();
        for(int i=0;i<openedNodes.size();i++){
            if(!simMatr.isDeleted(i)){
                ChemicalFingerprint cfi = cfps[i];
                if (mcsCF.isSubSetOf(cfi)) {
                    MBaseNode n = openedNodes.get(i);
                    Molecule m = n.getMolecule();
                    initSearchers();
                    ssSearch.setQuery(mcs);
                    ssSearch.setTarget(m);
                    boolean sssfound = ssSearch.hasNextHit();
                    sssCalls++;
                    if (sssfound) {
                        clusters.addNode(cluster,n);
                        openedNodesCount--;
                        simMatr.deleteItem(i);
                        sssOK++;
                        elementCount++;
                    }
                }
            }
        }
        // Running average of cluster size with integer halving. For example, an average of 2 and a
        // cluster of 5 give (2+5)/2 = 3. getRemainingTime() divides by this value.
        synchronized (avgClusterSize) {
            avgClusterSize[0] = (avgClusterSize[0]+elementCount)/2;
        }
        long t1 = System.currentTimeMillis();
        updateTimeStatistics(SSS_TIME,t0,t1);
    }

    private void initSimilars() throws MDGeneratorException {
        long t0 = System.currentTimeMillis();
        simMatr.clear();
        for(int i = 0; i < openedNodes.size(); i++){
            MBaseNode n = openedNodes.get(i);
            // Row i of the matrix corresponds to openedNodes index i and cfps[i]. Each node's
            // content must be a StaticMolecule.
            simMatr.addMolecule((StaticMolecule)n.getContent(),cfps[i]);
        }
        long t1 = System.currentTimeMillis();
        updateTimeStatistics(SIMILARITY_CALC_TIME,t0,t1);
    }
    
    /**
     * Adds elapsed milliseconds to the running total and to the current sampling window.
     */
    private void updateTimeStatistics(int which, long start, long stop) {
        timeTotal[which] += stop-start;
        timeStat[which] += stop-start;
        if ((++samplingCount[which]) == samplingFreq[which]) {
            synchronized (unitTime) {
                // Once a window of samplingFreq calls is complete, the per-call estimate becomes
                // the mean of the old estimate and the window's average. For MCS: estimate 300, 50
                // calls totalling 10000 ms, so (300 + 10000/50)/2 = 250.
                unitTime[which] = (int)(unitTime[which]+timeStat[which]/samplingFreq[which])/2;
                // Calls under 10 ms are sampled over twice as many calls next time.
                if (unitTime[which]<10)	samplingFreq[which] *= 2;
                timeStat[which] = 0;
                samplingCount[which] = 0;
            }
        }
    }

    void dump() {
        System.out.println("==== dump ====");
        System.out.println("clusters: "+clusters);
        System.out.println("openednodes: "+openedNodes);
        System.out.println("newnodes"+newNodes);
        System.out.println();
        System.out.println("levelCount: "+levelCount);
        System.out.println("nextClusterId: "+nextClusterId);
        System.out.println("\n==== dump ====");
    }

    static final String
        CF_DATA_LABEL="CFDATA",
        CF_LABEL="CF";
    
}
