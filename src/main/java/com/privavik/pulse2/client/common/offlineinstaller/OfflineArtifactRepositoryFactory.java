/*
 * A p2 artifact repository factory that never creates repositories. It loads only remote locations
 * (http, https, ftp) for which the offline installer holds a site folder. For those, it asks the
 * agent's artifact repository manager to load that folder as a local repository.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactRepositoryFactory;

/**
 * Serves a remote site's artifacts from the offline installer's copy of it, loaded by p2 itself;
 * null when the installer holds no copy.
 */
public class OfflineArtifactRepositoryFactory extends ArtifactRepositoryFactory {

	@Override
	public IArtifactRepository create(URI location, String name, String type, Map<String, String> properties) {
		// Null declines to create a repository at any location.
		return null;
	}

	@Override
	public IArtifactRepository load(URI location, int flags, IProgressMonitor monitor) throws ProvisionException {
		// Locations that are not remote are never looked up, so the file: URI loaded below cannot
		// lead back into this factory.
		File copy = PulseURIUtil.isRemote(location) ? OfflineInstallerBundleService.getInstance().getSiteCopy(location) : null;
		if (copy == null) {
			// Null tells p2 that this factory has no repository for the location.
			return null;
		}
		return getAgent().getService(IArtifactRepositoryManager.class).loadRepository(copy.toURI(), flags, monitor);
	}
}
