/*
 * Declares the app's fixed palette as top-level Compose Color constants, mostly as Light and Dark
 * pairs for the same role. They fall into groups: primary, own bubble, background, navigation bar,
 * secondary, tertiary and surface-related. The values are plain immutable vals with no logic, so
 * which variant appears depends only on which name a caller reads. Editing one side of a pair
 * leaves the other unchanged.
 */
package com.ixronex.oriko.ui.theme

import androidx.compose.ui.graphics.Color

val OrikoPrimaryLight = Color(0xFFEE4401)
val OrikoPrimaryDark = Color(0xFFF5551A)

/**
 * Own-bubble colors are separate constants from the primary pair, so changing primary does not
 * move them.
 */
val OrikoOwnBubbleLight = Color(0xFFC4451D)
val OrikoOwnBubbleDark = Color(0xFFAE3C18)
/**
 * A single value with no Light or Dark suffix, unlike the neighbouring pairs, so both appearances
 * share it.
 */
val OrikoOnPrimary = Color(0xFFFFFFFF)

val OrikoBackgroundLight = Color(0xFFFAFAFC)
val OrikoBackgroundDark = Color(0xFF1B1B1F)

// Light
val OrikoNavBarBackgroundLight = Color(0xFFEFEFEF)
/**
 * Selected shades are their own constants, so the highlight and the bar background can be changed
 * independently.
 */
val OrikoNavBarSelectedLight   = Color(0xFFE7E7E7)
// Dark
val OrikoNavBarBackgroundDark = Color(0xFF262626)
val OrikoNavBarSelectedDark   = Color(0xFF333333)

// ── Secondary ──────────────────────────────────────────────
val OrikoSecondaryLight = Color(0xFF5F5F5F)
val OrikoOnSecondaryLight = Color(0xFFFFFFFF)
val OrikoSecondaryContainerLight = Color(0xFFE7E7E7)
val OrikoOnSecondaryContainerLight = Color(0xFF2B2B2B)

val OrikoSecondaryDark = Color(0xFFB8B8B8)
val OrikoOnSecondaryDark = Color(0xFF2B2B2B)
val OrikoSecondaryContainerDark = Color(0xFFDCDCDC)
val OrikoOnSecondaryContainerDark = Color(0xFF2E2E2E)

// ── Tertiary ──────────────────────────────────────────────
val OrikoTertiaryLight = Color(0xFF6B6B6B)
val OrikoOnTertiaryLight = Color(0xFFFFFFFF)
val OrikoTertiaryContainerLight = Color(0xFFEDEDED)
val OrikoOnTertiaryContainerLight = Color(0xFF303030)

val OrikoTertiaryDark = Color(0xFFA0A0A0)
val OrikoOnTertiaryDark = Color(0xFF262626)
val OrikoTertiaryContainerDark = Color(0xFFCFCFCF)
val OrikoOnTertiaryContainerDark = Color(0xFF2A2A2A)

// ── Other ──────────────────────────────────────────
val OrikoSurfaceVariantLight = Color(0xFFEDEDED)
val OrikoOnSurfaceVariantLight = Color(0xFF4A4A4A)
val OrikoOutlineLight = Color(0xFF7A7A7A)
val OrikoOutlineVariantLight = Color(0xFFD6D6D6)

/**
 * Surface container levels follow the Low, default, High and Highest naming used by Material 3
 * tonal surfaces.
 */
val OrikoSurfaceContainerLight = Color(0xFFF2F2F2)
val OrikoSurfaceContainerLowLight = Color(0xFFF7F7F7)
val OrikoSurfaceContainerHighLight = Color(0xFFECECEC)
val OrikoSurfaceContainerHighestLight = Color(0xFFE6E6E6)

val OrikoInverseSurfaceLight = Color(0xFF2E2E2E)
val OrikoInverseOnSurfaceLight = Color(0xFFF5F5F5)
/**
 * Inverse colors exist for both appearances, each as its own constant.
 */
val OrikoInversePrimaryLight = Color(0xFFFFB59A)

val OrikoSurfaceVariantDark = Color(0xFF383838)
val OrikoOnSurfaceVariantDark = Color(0xFFC9C9C9)
val OrikoOutlineDark = Color(0xFF8F8F8F)
val OrikoOutlineVariantDark = Color(0xFF383838)

val OrikoSurfaceContainerDark = Color(0xFF1F1F1F)
val OrikoSurfaceContainerLowDark = Color(0xFF1B1B1B)
val OrikoSurfaceContainerHighDark = Color(0xFF2A2A2A)
val OrikoSurfaceContainerHighestDark = Color(0xFF343434)

val OrikoInverseSurfaceDark = Color(0xFFE6E6E6)
val OrikoInverseOnSurfaceDark = Color(0xFF2F2F2F)
val OrikoInversePrimaryDark = Color(0xFFB33200)
