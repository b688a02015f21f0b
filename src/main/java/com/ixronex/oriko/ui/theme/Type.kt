/*
 * Material 3 typography that changes only bodyLarge, giving it a 24sp line height over 16sp text.
 * All other styles keep the library defaults.
 */
package com.ixronex.oriko.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val OrikoTypography = Typography(
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    )
)
