// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.domain.script;

/**
 * Collects the lines of the robot program.
 */
public interface ScriptWriter {

    void appendLine(String line);
}
