/*
 * Serves the cached metadata files of one update site from a zip archive held with its location
 * and checksum. Each getter looks up one fixed entry name. It returns a replacement source that
 * streams that entry, or a file-not-found source when the archive lacks it.
 */
package com.privavik.pulse2.client.updatesite.injector;

import com.privavik.pulse2.client.common.download.InjectionSource;

import java.io.IOException;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateSiteCacheEntry {

	private URI location;
	/**
	 * Must stay open while returned sources are read, because ZipFile.close also closes the
	 * streams obtained from it.
	 */
	private ZipFile zipFile;
	private String checksum;

	public UpdateSiteCacheEntry(URI location, String checksum, ZipFile zipFile) {
		this.location = location;
		this.zipFile = zipFile;
		this.checksum = checksum;
	}

	public boolean isAvailable() {
		return true; // always true at the moment
	}

	public InjectionSource getContentXML() {
		ZipEntry entry = zipFile.getEntry("content.xml");
		if (entry == null) {
			return InjectionSource.newFileNotFound(location);
		}
		try {
			// Size and time come from the entry header, and ZipEntry.getSize gives -1 when the
			// size is unknown; read failures are rethrown unchecked.
			return InjectionSource.newReplacementFile(location, zipFile.getInputStream(entry), entry.getSize(), entry.getTime());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public InjectionSource getArtifactsXML() {
		ZipEntry entry = zipFile.getEntry("artifacts.xml");
		if (entry == null) {
			return InjectionSource.newFileNotFound(location);
		}
		try {
			return InjectionSource.newReplacementFile(location, zipFile.getInputStream(entry), entry.getSize(), entry.getTime());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public InjectionSource getCompositeContentXML() {
		ZipEntry entry = zipFile.getEntry("compositeContent.xml");
		if (entry == null) {
			return InjectionSource.newFileNotFound(location);
		}
		try {
			return InjectionSource.newReplacementFile(location, zipFile.getInputStream(entry), entry.getSize(), entry.getTime());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public InjectionSource getCompositeArtifactsXML() {
		ZipEntry entry = zipFile.getEntry("compositeArtifacts.xml");
		if (entry == null) {
			return InjectionSource.newFileNotFound(location);
		}
		try {
			return InjectionSource.newReplacementFile(location, zipFile.getInputStream(entry), entry.getSize(), entry.getTime());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public InjectionSource getMirrorsXML() {
		ZipEntry entry = zipFile.getEntry("mirrors.xml");
		if (entry == null) {
			return InjectionSource.newFileNotFound(location);
		}
		try {
			return InjectionSource.newReplacementFile(location, zipFile.getInputStream(entry), entry.getSize(), entry.getTime());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getChecksum() {
		return checksum;
	}

	/**
	 * A site counts as composite if either composite file is present; for example, an archive
	 * holding only compositeArtifacts.xml returns true.
	 */
	public boolean isCompositeUpdateSite() {
		if (zipFile.getEntry("compositeContent.xml") != null) {
			return true;
		}

		if (zipFile.getEntry("compositeArtifacts.xml") != null) {
			return true;
		}

		return false;
	}

}
