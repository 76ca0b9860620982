/* Stand-in for the point-cloud viewer's API (the viewer itself is not available). */
package com.belteza.api.ui.helpers;

public abstract class LongRunningProcess implements Runnable {

    protected volatile boolean abort = false;
}
