/*
 * Stand-in for Matisse's resource ids (no registry serves Matisse): its dark picker theme, here the
 * platform's dark Material theme. The system picker that the stand-in uses draws in its own theme.
 */
package com.zhihu.matisse;

public final class R {
    public static final class style {
        public static final int Matisse_Dracula = android.R.style.Theme_Material;
    }
}
