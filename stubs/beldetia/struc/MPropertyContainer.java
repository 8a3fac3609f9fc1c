// Stand-in for the maker's property table of a molecule.
package beldetia.struc;

import java.util.Map;

/**
 * The properties of a molecule.
 */
public class MPropertyContainer {

    private final Map<String, Object> properties;

    MPropertyContainer(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * @return the property keys, in the order they were set
     */
    public String[] getKeys() {
        return properties.keySet().toArray(new String[0]);
    }
}
