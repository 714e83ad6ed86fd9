package com.example

/**
 * Where a banner sits on the screen.
 */
internal enum class BannerPlacement { OPS, READ_ONLY_LIST }
