/* Stand-in for a class of an outside library that no package registry serves; written from its callers in this code. */
package com.teamscale.index.metadata;

/** Metadata stored for a file. */
public interface IFileMetadata {
	// marker
}
