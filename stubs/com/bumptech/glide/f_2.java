/*
 * Stand-in for the image loader's builder under its obfuscated name, which no served version
 * has: it holds the decode format that a module sets in field g.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
