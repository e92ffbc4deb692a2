// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.domain;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.userinteraction.UserInteraction;

/**
 * What the host offers the nodes it creates.
 */
public interface URCapAPI {

    /**
     * Gives the installation node of the given class.
     */
    <T extends InstallationNodeContribution> T getInstallationNode(Class<T> installationType);

    UserInteraction getUserInteraction();
}
