/*
 * Clusters a set of molecules by sphere exclusion on chemical fingerprints. Structures are read
 * into storedMolecules, then run() rebuilds nodes and fingerprints from them in init(). It takes a
 * first center, measures its fingerprint distance to every molecule still in play, sorts those
 * distances, and puts all molecules within the threshold into that center's cluster. The distance
 * and index lists of every earlier center are kept and shrunk after each round, because the next
 * center is chosen from them by the selection mode. buildGraph() then turns the clusters into an
 * MGraph, so it should follow run().
 */
package beldetia.clustering;

import beldetia.calculations.clean.Cleaner;
import beldetia.clustering.libmcs.MBaseNode;
import beldetia.clustering.libmcs.MGraph;
import beldetia.clustering.libmcs.SimpleMoleculeNode;
import beldetia.common.util.FindCodeBase;
import beldetia.descriptors.CFParameters;
import beldetia.descriptors.ChemicalFingerprint;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.ProgressMonitorInputStream;

public class SphereExclusion {

	/**
	 * Default cutoff: a molecule whose distance to a center is at most this value joins that
	 * center's cluster.
	 */
	private static final float TANIMOTO_THRESHOLD = 0.15f;

	/**
	 * Values for setSelectionMode; any other value makes run() stop after the first cluster.
	 */
	public final static int SELECT_SMALLEST_DISTANCE = 1;
	public final static int SELECT_LARGEST_DISTANCE = 2;
	public final static int SELECT_RANDOMLY = 3;
	
	private final CFParameters cfp;
	
	private float threshold;
	private int selectionMode;
	/**
	 * Created in init only when random mode is set and no generator exists yet.
	 */
	Random randomGenerator;
	
	private final Vector storedMolecules;
	/**
	 * Nodes built from storedMolecules; a node's position here equals its id and its index into
	 * fingerprints, excluded and selected.
	 */
	private final ArrayList openedNodes;
	private int inputStructureCount;

	/**
	 * Both are indexed by molecule id and sized by inputStructureCount in init; selected marks
	 * cluster centers, excluded marks molecules already placed in a cluster.
	 */
	private boolean[] excluded;
	private boolean[] selected;
	
	
	private ChemicalFingerprint[] fingerprints;
	
	/**
	 * Both tables are keyed by center id and hold parallel arrays: indexLists holds molecule ids
	 * and tanimotoLists their distances to that center, shortened each round to the molecules not
	 * yet excluded.
	 */
	private final Hashtable indexLists;
	private final Hashtable tanimotoLists;
	

	/**
	 * Number of molecules not yet excluded; it sets the length of every new or rebuilt list.
	 */
	private int currentLength;

	/**
	 * Maps a center id to the list of ids excluded around it, the center included.
	 */
	private final Hashtable clusters;
	private int clusterCount;
	private int exclusionCount;
	private int singletonCount;
	private int currentMol;
	
	private final boolean dump;
	

	
	public SphereExclusion() {
		cfp = new CFParameters();
		threshold = TANIMOTO_THRESHOLD;
		selectionMode = SELECT_SMALLEST_DISTANCE;
		randomGenerator = null;
		storedMolecules = new Vector();
		openedNodes = new ArrayList();
		inputStructureCount = 0;

		excluded = null;
		selected = null;

		
		fingerprints = null;
		
		indexLists   = new Hashtable();
		tanimotoLists = new Hashtable();
				
		currentLength = -1;

		clusters = new Hashtable();
		clusterCount = 0;
		exclusionCount = 0;
		singletonCount = 0;
		currentMol = -1;
		
		dump = false;
	}

	
	public void setTanimotoThreshold(float th) {
		threshold = th;
	}

	public void setSelectionMode(int mode) {
		selectionMode = mode;
	}
	

	
	// sphere exclusion algorithm
	public void run() {

		long startTime = System.currentTimeMillis();
		
		init();
		
		// Molecule 0 is always the first center when there is any input.
		boolean select = selectFirstMolecule();
		int[] prevIdxList = null;
		// Number of entries excluded from the front of the previous sorted list; createLists skips
		// them when copying it.
		int prevExcl = 0;		
		while (select) {
			// calculate/create the distance (usually Tanimoto) and according index lists
			createLists(prevIdxList, prevExcl);
			Object key = Integer.valueOf(currentMol);
			float[] dList = (float[])tanimotoLists.get(key);
			int[] idxList = (int[])indexLists.get(key);
			
			// order the arrays
			order(idxList, dList);
			
			// extract excluded set
			prevExcl = exclusion(idxList, dList);

			// update lists: rebuild with the molecules not yet excluded
			updateLists();

			// The local sorted array still holds the excluded entries at its front, while the map
			// entry was just replaced by the shrunk copy.
			prevIdxList = idxList;
			
			// select the next one (based on the predefined selection mode)
			select = selectMolecule();
			
			dumpln("---> " + currentLength);
			dumpln("=>" + (float)(inputStructureCount - currentLength) / (float)inputStructureCount * 100 + "%");
		}

		long endTime = System.currentTimeMillis();

		System.out.println("------------");
		System.out.println("TERMINATED in " + (endTime - startTime) + " ms.");

		System.out.println("clusters: " + clusterCount);
		System.out.println("->singletons: " + singletonCount);
		System.out.println("excluded: " + exclusionCount);
		System.out.println("------------");

	}
	

	/**
	 * Iterates clusters in Hashtable order, so cluster ids follow that order and not the center
	 * ids. Each member, the center included, is added as a copy whose id is the running cluster
	 * number.
	 */
	public MGraph buildGraph() {
		MGraph graph = new MGraph();
		Iterator iterator = clusters.keySet().iterator();
		int clusterID = 0;
		while (iterator.hasNext()) {
			Integer key = (Integer)iterator.next();
			MBaseNode cluster = (MBaseNode)openedNodes.get(key.intValue());
			graph.addCluster(cluster, key.intValue());
			
			ArrayList nodes = (ArrayList)clusters.get(key);
			for (int j = 0; j < nodes.size(); j++) {
				MBaseNode n = (MBaseNode)openedNodes.get(((Integer)nodes.get(j)).intValue());
				MBaseNode newCluster = n.copy();
				newCluster.setID(clusterID);
				graph.addNode(cluster, newCluster);
			}
			
			clusterID++;
		}
		
		return graph;
	}
	

	private void init() {
		// Clearing first makes ids start at 0, so each id doubles as the index into fingerprints.
		// A later run starts afresh too, without an earlier run's lists, clusters and counts.
		openedNodes.clear();
		inputStructureCount = 0;
		indexLists.clear();
		tanimotoLists.clear();
		clusters.clear();
		clusterCount = 0;
		exclusionCount = 0;
		singletonCount = 0;
		// Sized by every stored molecule, so ids up to that count minus one fit even if some fail
		// and are skipped.
		fingerprints = new ChemicalFingerprint[storedMolecules.size()];
		for (int i = 0; i < storedMolecules.size(); i++) {
			addMolecule((Molecule)storedMolecules.get(i));
		}
		
		excluded = new boolean[inputStructureCount];
		selected = new boolean[inputStructureCount];
		currentLength = inputStructureCount;
		
		// A generator set before a run is kept, so random runs can be repeated with the same
		// Random.
		if ((selectionMode == SELECT_RANDOMLY) && (randomGenerator == null)) {
			randomGenerator = new Random();
		}		
	}

	
	private boolean selectFirstMolecule() {
		if (inputStructureCount == 0) {
			return false;
		}
		currentMol = 0;
		selected[currentMol] = true;
		return true;
	}
	
	
	/**
	 * An unknown mode returns false, which ends the loop in run after one round.
	 */
	private boolean selectMolecule() {
		switch(selectionMode) {
		case SELECT_SMALLEST_DISTANCE:
			return selectMoleculeSmallestDist();
		case SELECT_LARGEST_DISTANCE:
			return selectMoleculeLargestDist();
		case SELECT_RANDOMLY:
			return selectMoleculeRandomly();
		default:
			break;
		}
		return false;
	}
	
	
	/**
	 * Every stored list is sorted ascending, so the first not-selected entry of each is the
	 * molecule closest to that earlier center; the overall minimum across all centers becomes the
	 * next center.
	 */
	private boolean selectMoleculeSmallestDist() {
		if (currentLength == 0) {
			return false;
		}
		
		Iterator iterator = tanimotoLists.keySet().iterator();
		float minDistance = Float.MAX_VALUE;
		int minIndex = -1;
		
		while (iterator.hasNext()) {
			Object key = iterator.next();
			float[] dist = (float[])tanimotoLists.get(key);
			int[] idx = (int[])indexLists.get(key);
			
			// find the first not selected element of the list
			int first = 0;
			// Selected molecules are excluded and dropped from the lists, so the front entry is
			// normally free; the scan only guards against a center still listed.
			while (selected[idx[first]]) {
				first++;
				if (first == currentLength) {
					// all structures are selected already
					return false;
				}
			}
			if (dist[first] < minDistance) {
				minDistance = dist[first];
				minIndex = idx[first];
			}
		}

		currentMol = minIndex;
		selected[currentMol] = true;
		return true;
       
	}
	
	
	/**
	 * Mirrors the smallest-distance choice but takes the last not-selected entry of each list, so
	 * the next center is the remaining molecule farthest from some earlier center.
	 */
	private boolean selectMoleculeLargestDist() {
		if (currentLength == 0) {
			return false;
		}
		
		Iterator iterator = tanimotoLists.keySet().iterator();
		float maxDistance = 0;
		int maxIndex = -1;

		while (iterator.hasNext()) {
			Object key = iterator.next();
			float[] dist = (float[])tanimotoLists.get(key);
			int[] idx = (int[])indexLists.get(key);
			
			// find the last not selected element of the list
			int last = idx.length - 1;
			while (selected[idx[last]]) {
				last--;
				if (last == 0) {
					// all structures are selected already
					return false;
				}
			}
			// maxDistance starts at 0, so a remaining molecule counts only if its distance is
			// above zero.
			if (dist[last] > maxDistance) {
				maxDistance = dist[last];
				maxIndex = idx[last];
			}
		}

		currentMol = maxIndex;
		selected[currentMol] = true;
		return true;
	}
	
	
	private boolean selectMoleculeRandomly() {
		if (currentLength == 0) {
			return false;
		}
		
		// select a random molecule from the not excluded set
		int r = randomGenerator.nextInt(currentLength);
		int ri = -1;
		for (int i = 0; i < inputStructureCount; i++) {
			if (!excluded[i]) {
				ri++;	
			}
			if (ri == r) {
				currentMol = i;
				break;
			}
		}
		selected[currentMol] = true;
		return true;
	}
	
	
	/**
	 * Builds the current center's id list and distance list over every molecule still in play and
	 * stores them under the center's id.
	 */
	private void createLists(int[] prevIdxList, int prevExcl) {
		dumpln("Creating lists");
		Integer key = Integer.valueOf(currentMol);

		// create new lists
		float[] dList = new float[currentLength];
		int[] idxList = new int[currentLength];

		// initialize the index list
		if (prevIdxList == null) {
			for (int i = 0; i < inputStructureCount; i++) {
				idxList[i] = i;
			}
		} else {
			// Example: 10 entries with 3 excluded leaves currentLength 7, and the 7 entries from
			// position 3 of the previous sorted list are exactly the ones not yet excluded.
			System.arraycopy(prevIdxList, prevExcl, idxList, 0, currentLength);
		}

		// calculate the tanimoto distances
		// attention: we have to skip all excluded, so i is the current position of the next free element
		for (int i = 0; i < currentLength; i++) {
			// The center gets distance 0, so after sorting it is first and is always excluded into
			// its own cluster when the threshold is not negative.
			if (idxList[i] == currentMol) {
				dList[i] = 0f;
			} else {
				dList[i] = fingerprints[currentMol].getTanimoto(fingerprints[idxList[i]]);
			}
		}
		
		// update table
		tanimotoLists.put(key, dList);
		indexLists.put(key, idxList);
		dumpln("    done.");
		dumpln("------------");
	}
	
	
	private int exclusion(int[] idxList, float[] vList) {
		int exCount = 0;

		dumpln("Exclusion");
		
		dump(currentMol + " | ");
		ArrayList cluster = new ArrayList();
		for (int i = 0; i < currentLength; i++) {
			// Works only on the sorted list: the first value above the threshold ends the scan.
			// With distances 0, 0.1, 0.12, 0.3 and threshold 0.15, three molecules are excluded.
			if (vList[i] <= threshold) {
				cluster.add(Integer.valueOf(idxList[i]));
				excluded[idxList[i]] = true;
				exCount++;
				dump(idxList[i] + ", ");
			} else {
				break;
			}
		}

		if (exCount > 0) {
			if (exCount == 1) {
				// singleton cluster
				singletonCount++;
			}
			// Counters and the cluster entry change only when something was excluded, so a center
			// with no members would not form a cluster.
			currentLength = currentLength - exCount;
			exclusionCount += exCount;
			clusterCount++;
			clusters.put(Integer.valueOf(currentMol), cluster);
		}
		
		dumpln("\n" + exCount + " structures excluded.");
		dumpln("------------");

		return exCount;
	}	
	
	
	/**
	 * Keeps each list's sorted order while dropping excluded entries, so every list again has
	 * exactly currentLength entries.
	 */
	private void updateLists() {
		Iterator iterator = tanimotoLists.keySet().iterator();
		while (iterator.hasNext()) {
			Object key = iterator.next();
			float[] dist = (float[])tanimotoLists.get(key);
			int[] idx = (int[])indexLists.get(key);
			float[] newdist = new float[currentLength];
			int[] newidx = new int[currentLength];
			int k = 0;
			for (int j = 0; j < idx.length; j++) {
				if (!excluded[idx[j]]) {
					newidx[k] = idx[j];
					newdist[k] = dist[j];
					k++;
				}
			}

			// update table (replacing the value of an existing key keeps the iterator valid)
			tanimotoLists.put(key, newdist);
			indexLists.put(key, newidx);
		}
	}
	

	/**
	 * Swap-based sort that moves each id along with its distance, keeping the two arrays parallel;
	 * it takes quadratic time in the list length.
	 */
	private void order(int[] idxList, float[] vList) {
		// order them in ascending order
		for (int i = 0; i < vList.length - 1; i++) {
			for (int j = i+1; j < vList.length; j++) {
				if (vList[i] > vList[j]) {
					float tmp = vList[i];
					int tmpi = idxList[i];
					vList[i] = vList[j]; idxList[i] = idxList[j];
					vList[j] = tmp; idxList[j] = tmpi;
				}
			}
		}
		
		dump(idxList);
		
	}
	
	
	
	// methods to handle the structures as well

	public void addMolecule(Molecule mol) {
		// Wraps the molecule so the node and the fingerprint are built from a StaticMolecule.
		addMolecule(new StaticMolecule(mol));
	}

	public void addMolecule(StaticMolecule mol) {
		
		SimpleMoleculeNode newNode;
		
		try {
			newNode = new SimpleMoleculeNode(mol);
			
			ChemicalFingerprint cf = new ChemicalFingerprint(cfp);
			cf.generate(mol.toMolecule());

			// The next free position becomes the id, so ids stay dense even after a skipped
			// structure.
			int cid = openedNodes.size();
			newNode.setID(cid);
			newNode.setProperty("ID", "" + cid);
			
			newNode.setPropertyObject("CF", cf);
			fingerprints[cid] = cf;
			
			openedNodes.add(newNode);

			inputStructureCount = openedNodes.size();
			
		} catch (Exception e) {
			System.err.println("Failed to import structure, skipped.\n" + e.getMessage());
			
		}
	}

	
	public void importStructures(String fileName) throws IOException {
		try (InputStream is = getInputStream(fileName)) {
			importStructures(is);
		}
	}
	
	public void importStructures(InputStream is) throws IOException {
		try {
			readStructures(is);
		} catch (IOException e) {
			// IOException is passed on unchanged; any other failure is wrapped so callers deal
			// with a single exception type.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	
	public void readStructures(InputStream is) throws Exception {
		// Replaces any earlier input; nodes and fingerprints are only built from these molecules
		// when run calls init.
		storedMolecules.clear();
		
		MolImporter molimp = getMolImporter(is);
		Molecule mol = readNext(molimp);
		
		while (mol != null) {
			storedMolecules.add(mol);
			mol = readNext(molimp);
		}
	}
	
	
	private Molecule readNext(MolImporter molimp) throws IOException {
		Molecule mol = molimp.read();
		// A null from the importer marks the end of the input.
		return (mol != null) ? prepare(mol) : null;
	}
	
	
	private Molecule prepare(Molecule mol) {
		mol.aromatize();
		// Structures without 2D coordinates are cleaned to 2D before hybridization is calculated.
		if (mol.getDim() < 2) {
			Cleaner.clean(mol, 2, "");
		}
		
		mol.calcHybridization();
		return mol;
	}
	
	
	private MolImporter getMolImporter(InputStream is) throws Exception {
		// A null stream falls back to standard input.
		if (is == null) {
			is = System.in;
		}
		return new MolImporter(new MolInputStream(is));
	}
	
	
	// static methods :

	/**
	 * Returns true if the String starts with http:/, https:/, ftp:/
	 * or file:/
	 */
	public static boolean isURL(String path) {
		return path.startsWith("http:/") || path.startsWith("https:/") || path.startsWith("ftp:/") || path.startsWith("file:/");
	}

	

	/**
	 * Returns an InputStream based on path String.
	 * The result is buffered and zip/gzip decompressed on the fly
	 * if necessary. If String starts with a protocol then URL is
	 * converted and opened as an URLConnection. 
	 * This returned InputStream is  monitorable (by ProgressMonitor)
	 */
	public static InputStream getInputStream(String s) throws IOException {
		InputStream o; // FileInputStream or MonitorableInputStream
		if (isURL(s)) {
			// URL
			URLConnection conn = new URL(s).openConnection();
			InputStream is = conn.getInputStream();
			o = new MonitorableInputStream(is, conn.getContentLength());
		} else {
			// file
			File f = new File(s);
			if (f.exists()) {
				o = new FileInputStream(f);
			} else {
				// file is not found
				// try codeBase
				File f2 = new File(FindCodeBase.getCodeBaseDir() + File.separator + s);
				if (f2.exists()) {
					o = new FileInputStream(f2);
				} else {
					// try to find from resources in jar
					o = SphereExclusion.class.getResourceAsStream("/" + s);
					if (o == null) {
						// When nothing is found, the path string itself is read as the content.
						o = new ByteArrayInputStream(s.getBytes());
					}
				}
			}
		}

		// Decompression is chosen only by the file name suffix.
		InputStream is = new BufferedInputStream(new ProgressMonitorInputStream(null, "Reading " + s, o));
		if (s.endsWith(".gz")) {
			return new GZIPInputStream(is);
		} else if (s.endsWith(".zip")) {
			System.out.println("zipped");
			ZipInputStream zis = new ZipInputStream(is);
			// Only the first zip entry is exposed; reading stops at its end.
			zis.getNextEntry();
			return zis;
		}
		return is;
	}

	// -----------------------------------debug
	
	private void dump(String s) {
		// dump is fixed to false in the constructor, so these helpers print nothing unless that is
		// changed.
		if (dump) {
			System.out.print(s);
		}
	}
	
	private void dumpln(String s) {
		if (dump) {
			System.out.println(s);
		}
	}
	
	private void dump(int[] list) {
		if (dump) {
			for (int i = 0; i < list.length; i++) {
				System.out.print(list[i] + ", ");
			}
			System.out.println();
		}
	}
	
	
}
