// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.domain.userinteraction;

/**
 * Screens the host shows on behalf of a node.
 */
public interface UserInteraction {

    /**
     * Lets the user move the arm to a position; the callback gets it when the user confirms.
     */
    void getUserDefinedRobotPosition(RobotPositionCallback callback);
}
