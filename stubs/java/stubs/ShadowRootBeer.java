package stubs;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's root traces. RootBeer's file and command checks would read this Linux
 * host (its su, mount and getprop); they answer here as a plain phone does: no su binary, no
 * read-write system path, no dangerous property. Its package checks stay real, so installing a
 * root manager in Robolectric's package manager makes the device rooted.
 */
@Implements(RootBeer.class)
public class ShadowRootBeer {
    @Implementation
    protected boolean checkForBinary(String filename) {
        return false;
    }

    @Implementation
    protected boolean checkSuExists() {
        return false;
    }

    @Implementation
    protected boolean checkForRWPaths() {
        return false;
    }

    @Implementation
    protected boolean checkForDangerousProps() {
        return false;
    }
}
