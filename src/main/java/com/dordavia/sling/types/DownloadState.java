/*
 * Download lifecycle states; DownloadedMediaDao persists their ordinals, so order matters.
 */
package com.dordavia.sling.types;

public enum DownloadState {
    NOT_STARTED, IN_PROGRESS, COMPLETED, ERROR
}
