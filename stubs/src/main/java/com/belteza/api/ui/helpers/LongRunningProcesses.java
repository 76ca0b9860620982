/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.ui.helpers;

public class LongRunningProcesses {

    /** Runs the process on a background thread. */
    public static void submitLongRunningProcess(LongRunningProcess process) {
        new Thread(process, "long running process").start();
    }
}
