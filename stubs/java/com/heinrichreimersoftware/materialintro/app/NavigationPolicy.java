// Stand-in for the material-intro library (not served by the registry): replaces its
// NavigationPolicy interface, which decides whether the intro may leave a slide.
package com.heinrichreimersoftware.materialintro.app;

public interface NavigationPolicy {
    /** Whether the intro may move from the slide at position to the next one. */
    boolean canGoForward(int position);

    /** Whether the intro may move from the slide at position to the previous one. */
    boolean canGoBackward(int position);
}
