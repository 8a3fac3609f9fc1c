package com.beldetia.clustering.common;

import beldetia.util.progress.ProgressObserver;

import com.beldetia.common.annotations.PublicApi;

@PublicApi
/** Represents a progress observer which divides the commands into phases which are ran sequentially.
 * Occasionally we want to subdivide a command to several phases: this is the interface you should start
 * with if you plan to partition a command with {@link PhasedProgressObserver#phase(String)}.
 * You should use any phase of the phased progress observer sequentially. Each subsequently invoked phase
 * invalidates the previous phase(s).
 */
public interface PhasedProgressObserver extends ProgressObserver, AutoCloseable {

    /**
     *
     * @return A PhasedProgressObserver implementation which ignores all progress update calls.
     *
     */
    public static PhasedProgressObserver nullObserver() {
        // Every method is a no-op, so callers can pass this where no progress reporting is wanted
        // without null checks.
        return new PhasedProgressObserver() {

            @Override
            public ProgressObserver phase(String phaseName) {
                // Each phase hands out the library's null observer, so nothing reported inside a
                // phase reaches anyone.
                return ProgressObserver.nullObserver();
            }

            @Override
            public void switchToDeterminate(long jobSize) {

            }

            @Override
            public void worked(long units) {

            }

            @Override
            public boolean isCancelled() {
                // Never reports cancellation, so loops that poll it always run to completion.
                return false;
            }

        };
    }

    /**
     * Starts a new phase, automatically invalidating previous progress observers in this category.
     * @param phaseName Name of the phase to be started.
     * @return A progress observer for the feedback specific to this phase of the routine.
     */
    ProgressObserver phase(String phaseName);


    /**
     * The no-op default lets observers sit in try-with-resources without each implementation
     * overriding close.
     */
    @Override
    default void close(){
        /* nothing to close */
    }
}
