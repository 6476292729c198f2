/*
 * Maps each highlight kind to terminal styling. applyTo returns the style unchanged for None, for
 * inverse cells and for any cell with a non-default foreground. Otherwise it sets a palette index
 * for the kind, and several kinds share one index. Command and Error also turn bold.
 */
package app.garrinor.shared.terminal.highlight

import app.garrinor.shared.terminal.TermColor
import app.garrinor.shared.terminal.TermStyle

/** What a highlighted span of a command line or of output is. */
enum class HighlightKind { None, Command, Flag, Quoted, Variable, Operator, Path, Url, Number, Error, Warning, Success }

/**
 * [style] as drawn under [kind]: the kind's palette colour, so the terminal theme decides the
 * look. Text the remote program coloured itself keeps its colour.
 */
fun applyTo(kind: HighlightKind, style: TermStyle): TermStyle {
    if (kind == HighlightKind.None || style.fg != TermColor.Default || style.inverse) return style
    val index = when (kind) {
        HighlightKind.None -> return style
        HighlightKind.Command, HighlightKind.Success -> 2
        HighlightKind.Flag -> 6
        HighlightKind.Quoted, HighlightKind.Warning -> 3
        HighlightKind.Variable, HighlightKind.Number -> 5
        HighlightKind.Operator -> 13
        HighlightKind.Path, HighlightKind.Url -> 4
        HighlightKind.Error -> 1
    }
    val bold = kind == HighlightKind.Command || kind == HighlightKind.Error
    // Bold is only ever added here, so text that was already bold stays bold under every kind.
    return style.copy(fg = TermColor.Indexed(index), bold = style.bold || bold)
}
