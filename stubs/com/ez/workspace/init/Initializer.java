// Stand-in for the host workbench's API: the workspace initializer hook that the host runs.
package com.ez.workspace.init;

public interface Initializer {

    void run();
}
