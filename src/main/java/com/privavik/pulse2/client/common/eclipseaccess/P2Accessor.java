/*
 * Reaches p2 internals from outside p2's public API: a direct call to
 * SimpleArtifactRepositoryIO.read, reflective access to AbstractRepository's properties map, the
 * non-public constructors of both composite repository types, and clearing the repository a
 * manager holds in memory for given locations. Each reflective member is looked up by name on
 * every call. If a p2 build names them differently, the first three reflective methods throw
 * ReflectiveOperationException to the caller. The clearing method only logs a warning and returns.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepositoryIO;
import org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository;
import org.eclipse.equinox.internal.p2.persistence.CompositeRepositoryState;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.repository.spi.AbstractRepository;

/**
 * Calls into p2 members that p2 does not make public; reflection reaches the ones the running p2
 * hides.
 */
@SuppressWarnings("restriction")
public class P2Accessor {

	public static IArtifactRepository SimpleArtifactRepositoryIO_read(SimpleArtifactRepositoryIO io, URI location, InputStream input,
			IProgressMonitor monitor, boolean acquireLock) throws ProvisionException {
		return io.read(location, input, monitor, acquireLock);
	}

	@SuppressWarnings("unchecked")
	public static Map<Object, Object> AbstractRepository_getRawPropeties(AbstractRepository<?> repository) throws ReflectiveOperationException {
		// Field.get hands back the map object the repository itself holds, so changes a caller
		// makes to it change the repository's properties directly.
		Field properties = AbstractRepository.class.getDeclaredField("properties"); //$NON-NLS-1$
		properties.setAccessible(true);
		return (Map<Object, Object>) properties.get(repository);
	}

	public static IArtifactRepository CompositeArtifactRepository_new(IArtifactRepositoryManager manager, CompositeRepositoryState state,
			IProgressMonitor monitor) throws ReflectiveOperationException {
		// The manager's interface type picks the constructor signature; the artifact and metadata
		// variants differ only in that type.
		return newComposite(CompositeArtifactRepository.class, IArtifactRepositoryManager.class, manager, state, monitor);
	}

	public static IMetadataRepository CompositeMetadataRepository_new(IMetadataRepositoryManager manager, CompositeRepositoryState state,
			IProgressMonitor monitor) throws ReflectiveOperationException {
		return newComposite(CompositeMetadataRepository.class, IMetadataRepositoryManager.class, manager, state, monitor);
	}

	/**
	 * Calls the composite repository's package-private constructor (manager, state, monitor).
	 */
	private static <T> T newComposite(Class<T> type, Class<?> managerType, Object manager, CompositeRepositoryState state,
			IProgressMonitor monitor) throws ReflectiveOperationException {
		// Parameter types must match the declared constructor exactly; getDeclaredConstructor
		// finds non-public constructors, which getConstructor would not.
		Constructor<T> constructor = type.getDeclaredConstructor(managerType, CompositeRepositoryState.class, IProgressMonitor.class);
		constructor.setAccessible(true);
		return constructor.newInstance(manager, state, monitor);
	}

	/**
	 * Drops p2's in-memory copy of each location's repository; p2 keeps the site known and reads it
	 * again at its next load.
	 */
	public static void AbstractRepositoryManager_clearSpecificInMemoryRepos(AbstractRepositoryManager<?> manager, Collection<URI> locations) {
		try {
			Field repositories = AbstractRepositoryManager.class.getDeclaredField("repositories"); //$NON-NLS-1$
			Field repositoryLock = AbstractRepositoryManager.class.getDeclaredField("repositoryLock"); //$NON-NLS-1$
			Method getKey = AbstractRepositoryManager.class.getDeclaredMethod("getKey", URI.class); //$NON-NLS-1$
			repositories.setAccessible(true);
			repositoryLock.setAccessible(true);
			getKey.setAccessible(true);
			// Holding p2's own lock keeps other threads using the manager from changing the map
			// while entries are cleared.
			synchronized (repositoryLock.get(manager)) {
				Map<?, ?> infos = (Map<?, ?>) repositories.get(manager);
				// With no map there is nothing stored to clear.
				if (infos == null) {
					return;
				}
				for (URI location : locations) {
					// Going through the manager's getKey builds the key in the same form p2 stores
					// entries under, so the lookup does not depend on how the caller wrote the
					// location.
					Object info = infos.get(getKey.invoke(manager, location));
					if (info != null) {
						// getField finds only public fields, so the entry's repository field must
						// be public in the running p2; nulling it keeps the entry itself in the
						// map.
						Field repository = info.getClass().getField("repository"); //$NON-NLS-1$
						repository.setAccessible(true);
						repository.set(info, null);
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			// Logged, not thrown: locations handled before the failure are already cleared, and
			// the rest keep their in-memory copy.
			Logger.getLogger(P2Accessor.class.getName()).log(Level.WARNING, "Unable to clear p2's in-memory repositories", e);
		}
	}
}
