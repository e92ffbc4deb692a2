// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.script.ScriptWriter;

/**
 * The installation node: its view, and the script that precedes every program.
 */
public interface InstallationNodeContribution {

    void openView();

    void closeView();

    boolean isDefined();

    void generateScript(ScriptWriter writer);
}
