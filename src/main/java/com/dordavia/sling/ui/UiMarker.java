/*
 * An empty interface with no members, usable as a type tag.
 */
package com.dordavia.sling.ui;

public interface UiMarker {
}
