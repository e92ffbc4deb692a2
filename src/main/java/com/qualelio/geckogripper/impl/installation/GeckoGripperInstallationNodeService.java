/*
 * Installation node service that supplies the gripper's title, its HTML panel from a classpath
 * resource, and a fresh contribution for each api and data model passed in.
 */
package com.qualelio.geckogripper.impl.installation;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class GeckoGripperInstallationNodeService implements InstallationNodeService {

	private static final String INSTALLATION_HTML_PATH = "/com/qualelio/geckogripper/impl/installation.html";

	@Override
	public String getTitle() {
		return "Gecko Gripper";
	}

	@Override
	public InputStream getHTML() {
		// Returns null if the HTML resource is not on the classpath.
		return getClass().getResourceAsStream(INSTALLATION_HTML_PATH);
	}

	@Override
	public InstallationNodeContribution createInstallationNode(URCapAPI api, DataModel model) {
		return new GeckoGripperInstallationNodeContribution(api, model);
	}
	
}
