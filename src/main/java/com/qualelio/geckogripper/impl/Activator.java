/*
 * OSGi bundle activator that, on start, registers one installation node service and three program
 * node services for pick, place and height detection. stop is empty; the framework itself
 * unregisters services registered through the bundle context when the bundle stops.
 */
package com.qualelio.geckogripper.impl;

import com.qualelio.geckogripper.impl.installation.GeckoGripperInstallationNodeService;
import com.qualelio.geckogripper.impl.program.service.GeckoGripperHeightDetectionProgramNodeService;
import com.qualelio.geckogripper.impl.program.service.GeckoGripperPickProgramNodeService;
import com.qualelio.geckogripper.impl.program.service.GeckoGripperPlaceProgramNodeService;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {

		// The null third argument registers the service without any service properties.
		context.registerService(InstallationNodeService.class, new GeckoGripperInstallationNodeService(), null);
		
		context.registerService(ProgramNodeService.class, new GeckoGripperPickProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GeckoGripperPlaceProgramNodeService(), null);
		context.registerService(ProgramNodeService.class, new GeckoGripperHeightDetectionProgramNodeService(), null);
		
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		
	}

}
