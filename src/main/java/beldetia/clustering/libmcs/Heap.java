package beldetia.clustering.libmcs;

/**
 * 
 * A utility class implementing heap data structures 
 * initial size of the heap can be set.
 * Suitable for repeatedly invoked len-k nearest neighbour queries. 
 * (Implemented with overwrite option)
 * insertion and deletion: O(logN)
 * no sorting  - O(2N) - array simple read operation
 */
class Heap {

    /**
     * Any type value other than MIN_HEAP orders the heap as a max heap, since every comparison
     * only tests for MIN_HEAP.
     */
    public static final int MIN_HEAP = 1;
    public static final int MAX_HEAP = 2;

    public static class HeapException extends RuntimeException {
        public HeapException(String msg) {
            super(msg);
        }
    }

    ////////////////////////////////////////////////////

    private static class Node {

        public float weight;
        public Object data;

        Node(float weight, Object data) {
            this.weight = weight;
            this.data = data;
        }

        public void set(float weight, Object data) {
            this.weight = weight;
            this.data = data;
        }

        public String toString() {
            return "(" + weight + "," + data + ")";
        }
    }

    ////////////////////////////////////////////////////


    // Instance fields

    /**
     * implemented as a simple array
     */
    private final Node[] heap;

    /**
     * type of the heap: MIN_HEAP or MAX_HEAP
     */
    private final int type;

    /**
     * actual size of the heap
     */
    private int size = 0;


    // Methods

    /**
     * creates a heap with preallocated capacity
     * (object creation is not done repeatedly for the elements)
     */
    Heap(int maxCapacity, int type) {
        // maxCapacity must be at least 1; with 0 the first insert reads slot -1 and throws.
        heap = new Node[maxCapacity];
       this.type = type;
    }

    /**
     * inserts a new node
     * if capacity is reached, overwrites the last element, but only if
     * the new node is ordered before it
     */

    public void insert(float weight, Object data) throws HeapException { // O(logN)

        // At capacity the new weight is compared only with the last array slot, and ties pass. In
        // a full min heap whose last slot weighs 5, weight 7 is dropped while 5 or 2 replaces that
        // slot.
        if (size == heap.length && !ordered(weight, size - 1)) return; //not big enough to insert
        int ip; //insert position

        if (size < heap.length) heap[(ip = size)] = new Node(weight, data); //append
        else heap[(ip = size - 1)].set(weight, data); //overwrite

        up(ip); //sort

        // size grows only on append; an overwrite keeps it equal to capacity.
        if (size < heap.length) ++size; //increase size
    }
    // return minimum data

    public Object getMinData() throws HeapException {
        if (size == 0) throw new HeapException("Empty heap");

        // The root holds the smallest weight for MIN_HEAP and the largest for MAX_HEAP.
        return heap[0].data;
    }

    /**
     * returns data for 
     * @param index where heap is stored in array form
     * no range checking
     * @return data
     */
    public Object getData(int index) {
        // Callers must keep index below size; only the empty heap is rejected here.
        if (size == 0) throw new HeapException("Empty heap");
        return heap[index].data;
    }

    // deletes the minimum element

    public void deleteMin() throws HeapException { //  O(logN)
        if (size == 0) throw new HeapException("Empty heap");

        // The last node moves to the root and down() restores order. The vacated slot keeps its
        // reference until it is overwritten or cleared.
        heap[0] = heap[--size];

        down(0); // order
    }

    /**
     * deletes element at index without ordering
     * @param i element to delete
     */

    public void deleteNoSort(int i) {
        // Leaves the heap unordered, so call heapify before relying on getMinData or insert again.
        // Does nothing when empty.
        if (size > 0) heap[i] = heap[--size];
    }

    /**
     * ordering capability
     * just building (all elements together at once)
     */

    public void heapify(){
        build();
    }

    /**
     * Returns the number of elements stored
     * @return size
     */

    public int size() {
        return size;
    }

    /**
     * clears heap, deallocating underlying elements (no garbage collection)
     */

    public void clear() {
        // Nulls only the used slots; capacity stays the same for later inserts.
        for (int i = 0; i < size; ++i) {
            heap[i] = null;
        }
        size = 0;
    }


    //HELPER PRIVATE METHODS

    private void build() {
        int i;
        // Sifts down from the middle towards the root, so the subtrees below i are handled before
        // i itself.
        for (i = size / 2; i >= 0; --i) {
            down(i);
        }
    }

    private void down(int i) { //  O(logN)

        final int l;
        int m;

        if ((l = 2 * i) >= size) return;

        m = min(i);
        if (m != i) {
            swap(i, m); //swap with minimum
            down(m);
        }
    }

    private int min(int parent) { // O(logN/2)

        final int l;
        final int r;
        final int m;

        // Children of a parent are read at 2*parent and 2*parent+1, and up() takes the parent of i
        // at i/2.
        if ((l = 2 * parent) >= size) return parent; //non-existent child
        else if ((r = l + 1) >= size) return (!ordered(parent, l) ? l : parent); //check for single child
        else {
            m = (!ordered(l, r) ? r : l); // one of the children is minimum
            return (!ordered(parent, m) ? m : parent);
        }
    }

    private void up(int i) { // O(logN)
        if (i == 0) return; //root
        final int parent;

        if (!ordered((parent = (i / 2)), i)) {
            swap(parent, i); //swap with parent
            up(parent);
        }
    }


    //checks for valid min heap or max heap

    private boolean ordered(int parent, int child) {
        final float pw = heap[parent].weight;
        final float cw = heap[child].weight;

        // Equal weights count as ordered, so ties never cause a swap.
        return type == MIN_HEAP ? pw <= cw : pw >= cw;
    }

    //checks for valid min heap or max heap
    private boolean ordered(float weight, int index) {
        final float w = heap[index].weight;
        return type == MIN_HEAP ? weight <= w : weight >= w;
    }

    private void swap(int parent, int child) {
        Node w = heap[parent];
        heap[parent] = heap[child];
        heap[child] = w;
    }

    public void dump() {
        System.out.print("Heap::dump");
        System.out.print(" size = " + size + " ");
        for (int i = 0; i < size; ++i) System.out.print(heap[i] + ", ");
        System.out.println();
    }
}
