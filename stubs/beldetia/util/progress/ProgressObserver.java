// Stand-in for the maker's progress observer interface.
package beldetia.util.progress;

/**
 * Receives the progress of a long task and tells whether it is cancelled.
 */
public interface ProgressObserver extends AutoCloseable {

    /**
     * @param jobSize the number of units the task has
     */
    void switchToDeterminate(long jobSize);

    /**
     * @param units the number of units done since the last call
     */
    void worked(long units);

    /**
     * @return whether the task should stop
     */
    boolean isCancelled();

    @Override
    void close();

    /**
     * @return an observer that ignores all calls and never cancels
     */
    static ProgressObserver nullObserver() {
        return new ProgressObserver() {
            @Override
            public void switchToDeterminate(long jobSize) {
            }

            @Override
            public void worked(long units) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void close() {
            }
        };
    }
}
