/*
 * Declares the pick program node to the URCap framework, which reads its id, title and HTML panel
 * and calls createNode to build a pick contribution around each node's DataModel. The node allows
 * no children and is not marked deprecated.
 */
package com.qualelio.geckogripper.impl.program.service;

import com.qualelio.geckogripper.impl.program.contribution.GeckoGripperPickProgramNodeContribution;
import com.qualelio.geckogripper.util.properties.PropertiesHolder;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class GeckoGripperPickProgramNodeService implements ProgramNodeService {

    private static final String PROGRAM_NODE_HTML_PATH = "/com/qualelio/geckogripper/impl/program_pick.html";

    @Override
    public String getId() {
        return "GeckoGripperPick";
    }

    @Override
    public boolean isDeprecated() {
        return false;
    }

    @Override
    public boolean isChildrenAllowed() {
        return false;
    }

    @Override
    public String getTitle() {
        String title = PropertiesHolder.getMessage("pick.program.title");
        // Uses the built-in title when no message is found for the key.
        return title != null ? title : "Gecko Gripper - Pick";
    }

    @Override
    public InputStream getHTML() {
        return getClass().getResourceAsStream(PROGRAM_NODE_HTML_PATH);
    }

    @Override
    public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
        // Each call builds a new contribution bound only to the model it is given.
        return new GeckoGripperPickProgramNodeContribution(api, model);
    }
}
