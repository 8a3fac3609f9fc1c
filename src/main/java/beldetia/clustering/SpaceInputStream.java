/*
 * Fills a ChemicalSpace from a text stream, one line per compound. loadSpace parses
 * whitespace-separated ids, fingerprint ints and descriptors. loadSpaceFromNNeibFile instead reads
 * a neighbor list back into compounds linked to their neighbors. Both read the same reader to its
 * end, so one instance supports one load.
 */
package beldetia.clustering;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

final class SpaceInputStream implements SpaceLoader {

    private BufferedReader br = null;
    private boolean readid;
    private int actid = 0;

    SpaceInputStream(InputStream is) {
        br = new BufferedReader(new InputStreamReader(is));
    }

    private float[] weights = null;

    @Override
	public ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws IOException {
        ChemicalSpace space = new ChemicalSpace(weights, fpsize, dimensions);
        int index = 0;
        this.weights = weights;
        this.readid = readid;

        String line = null;
        while ((line = br.readLine()) != null) {
            ACompoundInTheSpace c = loadOne(index, line, fpsize, dimensions);
            space.add(c);
            index++;
        }
        return space;
    }

    private ACompoundInTheSpace loadOne(int index, String line, int fpsize, int dimensions) throws IOException {
        int fp[] = new int[fpsize / 32];
        float coordinates[] = (dimensions == 0) ? null : new float[dimensions];
        StringTokenizer st = new StringTokenizer(line);
        int id;
        if (readid) {
            id = Integer.parseInt(st.nextToken());
        } else {
            id = ++actid;
        }
        int i;
        // The token position comes from the tokenizer, not from i, so starting i at 2 only offsets
        // the indexes. For example, fpsize 64 and dimensions 3 fill fp[0..1] at i = 2..3, then
        // start = 4 and i = 4..6 fill coordinates[0..2], scaled by sqrt(weights[1..3]).
        for (i = 2; i < fp.length + 2; i++) {
            fp[i - 2] = Integer.parseInt(st.nextToken());
        }
        int start = i;
        for (; i < fp.length + 2 + dimensions; i++) {
            // A short line throws NoSuchElementException from nextToken, and a malformed number
            // throws NumberFormatException. Both are unchecked, so they propagate past the
            // IOException signature.
            float f = (float) ((Float.parseFloat(st.nextToken())) * Math.sqrt(weights[i - start + 1]));
            if (Float.isNaN(f)) {
                throw new IOException("NaN float value given!");
            }
            coordinates[i - start] = f;
        }
        return new ACompoundInTheSpace(index, id, fp, fpsize, coordinates);

    }

	/**
	 * Each line holds an id followed by 1-based neighbor positions. A compound first seen as a
	 * neighbor is created as a placeholder with id -1 and reused when its own line arrives, so
	 * references to later lines resolve. The space grows through setSize whenever a line or a
	 * reference reaches past its current size.
	 */
	public ChemicalSpace loadSpaceFromNNeibFile() throws IOException {
        ChemicalSpace space = new ChemicalSpace(null, 0, 0);
        int index = 0;

        String line = null;
        while ((line = br.readLine()) != null) {
            if (space.size() <= index) {
				space.setSize(index + 1);
			}
            ACompoundInTheSpace c = (ACompoundInTheSpace) space.get(index);
            if (c == null) {
                c = new ACompoundInTheSpace(index, -1, null, 0, null);
            }
            space.set(index, c);
            loadOneFromNNeibFile(c, space, line);
            index++;
        }
        return space;
    }

    private void loadOneFromNNeibFile(ACompoundInTheSpace c, ChemicalSpace space, String line) {
        StringTokenizer st = new StringTokenizer(line);
        int id = Integer.parseInt(st.nextToken());
        c.setId(id);
        while (st.hasMoreTokens()) {
            // Positions in the file are 1-based, so a token of 5 links to space index 4.
            int nindex = Integer.parseInt(st.nextToken()) - 1;
            if (space.size() <= nindex) {
				space.setSize(nindex + 1);
			}
            ACompoundInTheSpace neib = (ACompoundInTheSpace) space.get(nindex);
            if (space.get(nindex) == null) {
                neib = new ACompoundInTheSpace(nindex, -1, null, 0, null);
                space.set(nindex, neib);
            }
            c.neighbours().add(neib);
        }

    }
}
