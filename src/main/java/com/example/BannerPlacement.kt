package com.example

/**
 * Where a banner sits on the screen.
 */
enum class BannerPlacement { OPS, READ_ONLY_LIST }
