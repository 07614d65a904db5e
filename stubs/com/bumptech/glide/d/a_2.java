/*
 * Stand-in for the image loader's module interface under its obfuscated name, which no served
 * version has: a module is handed the builder to configure.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a_2 {
    void a(f_2 builder);
}
