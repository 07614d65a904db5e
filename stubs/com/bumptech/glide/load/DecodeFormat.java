/*
 * Stand-in for the image loader's decode formats, beside its obfuscated builder: the format that
 * a module may ask for.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
