// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.domain.value.jointposition;

/**
 * The arm's joint angles at a position; the plug-in only receives it.
 */
public interface JointPositions {
}
