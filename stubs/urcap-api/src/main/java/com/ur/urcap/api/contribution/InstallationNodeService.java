// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

/**
 * Published by a plug-in to add one node to the installation screen.
 */
public interface InstallationNodeService {

    String getTitle();

    InputStream getHTML();

    InstallationNodeContribution createInstallationNode(URCapAPI api, DataModel model);
}
