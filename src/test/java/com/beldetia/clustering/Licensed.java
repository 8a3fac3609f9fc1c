/*
 * A JUnit extension that lets a test pass the licence check. Before each test it opens a static
 * mock of LicenseHandler on the test's thread, so getInstance returns a plain Mockito mock, and
 * after the test it closes that mock again. refused closes the mock, checks that a call throws
 * LicenseException, and then opens a fresh mock. beforeEach must therefore have run before refused
 * or afterEach is called, or licence is still null.
 */
package com.beldetia.clustering;

import beldetia.license.LicenseHandler;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Gets a test behind the licence check: the licence handler is replaced, in the test's own thread
 * only, by a mock whose checks pass.
 */
public final class Licensed implements BeforeEachCallback, AfterEachCallback {

    /**
     * The static mock that is currently open; refused swaps it for a new one, so afterEach always
     * closes the latest.
     */
    private MockedStatic<LicenseHandler> licence;

    @Override
    public void beforeEach(ExtensionContext context) {
        // Mockito will not open a second static mock of the same class on one thread while the
        // first is open, which is why refused closes before reopening.
        licence = Mockito.mockStatic(LicenseHandler.class);
        licence.when(LicenseHandler::getInstance).thenReturn(Mockito.mock(LicenseHandler.class));
    }

    @Override
    public void afterEach(ExtensionContext context) {
        // Closing restores the real static methods; left open, the next test's mockStatic on this
        // thread would fail.
        licence.close();
    }

    /**
     * Runs a call without the mock, where the licence check refuses.
     */
    public void refused(Runnable call) {
        licence.close();
        try {
            org.junit.jupiter.api.Assertions.assertThrows(beldetia.license.LicenseException.class, call::run);
        } finally {
            // beforeEach ignores its context, so null is enough; doing this in finally leaves an
            // open mock for afterEach even when the assertion fails.
            beforeEach(null);
        }
    }
}
