package cn.galritra.ui.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Decoration wrapper that only renders the wrapped content.
val RobotSelectDecorationBox: @Composable ((@Composable () -> Unit) -> Unit) = { innerContent -> innerContent() }
/**
 * Empty row content, so a row slot given this renders nothing.
 */
val RobotSelectEmptyRowContent: @Composable (RowScope.() -> Unit) = {
}
