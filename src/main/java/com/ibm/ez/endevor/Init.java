/*
 * Supplies a workspace initializer whose run step does no work.
 */
package com.ibm.ez.endevor;

import com.ez.workspace.init.Initializer;

public class Init implements Initializer {

    public void run() {
        // nothing to initialize
    }
}
