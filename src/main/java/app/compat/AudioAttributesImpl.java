/*
 * Marker interface that ties audio attribute implementations to CompatBase without adding members.
 */
package app.compat;

import app.common.CompatBase;

public interface AudioAttributesImpl extends CompatBase {
}
