package ui;

import processing.Promise;

/**
 * A page fragment that runs actions its host asks for by code (8198: the workspace was rebased,
 * 6154: reload the workspace).
 */
public interface ActionFragment {

    /** Hands the page an action with its argument. */
    void dispatchAction(int action, Object argument);

    /** Asks the page to run the action; the promise settles when it is done. */
    Promise<Object> requestAction(int action);
}
