/*
 * Stand-in for Matisse's Glide image engine (no registry serves Matisse): nothing is asked of it
 * (see ImageEngine).
 */
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
