// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.script.ScriptWriter;

/**
 * One node of a program: its view, and its part of the program's script.
 */
public interface ProgramNodeContribution {

    void openView();

    void closeView();

    String getTitle();

    boolean isDefined();

    void generateScript(ScriptWriter writer);
}
