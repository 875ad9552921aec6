/*
 * The metadata counterpart of the offline artifact factory: it never creates repositories. It
 * loads a remote (http, https, ftp) location only when the offline installer holds a copy folder
 * for it, and then has the agent's metadata repository manager load that folder instead.
 */
package com.privavik.pulse2.client.common.offlineinstaller;

import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.spi.MetadataRepositoryFactory;

/**
 * Serves a remote site's metadata from the offline installer's copy of it, loaded by p2 itself;
 * null when the installer holds no copy.
 */
public class OfflineMetadataRepositoryFactory extends MetadataRepositoryFactory {

	@Override
	public IMetadataRepository create(URI location, String name, String type, Map<String, String> properties) {
		// Creation is declined for every location.
		return null;
	}

	@Override
	public IMetadataRepository load(URI location, int flags, IProgressMonitor monitor) throws ProvisionException {
		// The copy's file: URI is not remote, so loading it below does not come back through this
		// factory.
		File copy = PulseURIUtil.isRemote(location) ? OfflineInstallerBundleService.getInstance().getSiteCopy(location) : null;
		if (copy == null) {
			// No copy folder: null leaves the location to p2's other factories.
			return null;
		}
		return getAgent().getService(IMetadataRepositoryManager.class).loadRepository(copy.toURI(), flags, monitor);
	}
}
