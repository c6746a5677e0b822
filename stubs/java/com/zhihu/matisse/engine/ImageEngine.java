/*
 * Stand-in for Matisse's ImageEngine (no registry serves Matisse): the picker's image loader. The
 * system picker that the stand-in uses loads its own images, so nothing is asked of it.
 */
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
