/*
 * Stand-in for Matisse's CaptureStrategy (no registry serves Matisse): where a photo taken in the
 * picker would go. The system picker that the stand-in uses takes no photos.
 */
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public CaptureStrategy(boolean isPublic, String authority) {
    }
}
