// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.domain.userinteraction;

import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.jointposition.JointPositions;

/**
 * Receives the position the user confirmed.
 */
public interface RobotPositionCallback {

    void onOk(Pose pose, JointPositions jointPositions);
}
