package util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

/**
 * Money amounts for display: thousands grouped with spaces, at most two decimals, no trailing
 * zero fraction, e.g. 30000.0 gives "30 000" and 1234.5 gives "1 234.5".
 */
fun formatNumber(value: Double): String {
    val symbols = DecimalFormatSymbols()
    symbols.groupingSeparator = ' '
    symbols.decimalSeparator = '.'
    return DecimalFormat("#,##0.##", symbols).format(value)
}

@JvmName("formatNumberOf")
fun Double.formatNumber(): String = formatNumber(this)
