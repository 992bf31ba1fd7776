/*
 * Marker type that extends ConfigBase and adds no members of its own.
 */
package app.sync;

import sdk.core.app.config.ConfigBase;

public interface ClientConfigSource extends ConfigBase {}
