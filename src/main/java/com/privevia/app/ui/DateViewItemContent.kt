/*
 * Renders a cascading year, month and day picker as one lazy-list item, each level a horizontally
 * scrolling row of pill buttons. The three MutableState holders are read during composition, so a
 * tap that writes one redraws the rows below it. A year tap clears month and day, a month tap
 * clears day, and every tap then calls state.clearSelection(). Rows appear only in order: year
 * always, month once a year is set, day once both year and month are set.
 */
package com.privevia.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The three available lists are rendered exactly as passed; any filtering of months or days for
 * the chosen year happens before construction.
 */
class DateViewItemContent(
    private val state: PriveViaState,
    private val availMonths: List<Int>,
    private val availDays: List<Int>,
    private val availYears: List<Int>,
    private val selYearState: MutableState<Int?>,
    private val selMonthState: MutableState<Int?>,
    private val selDayState: MutableState<Int?>,
    private val monthLabels: Array<String>,
    private val monthLabelsEn: Array<String>,
) {
    /**
     * The item receiver is not used in the body; the class is called like a function from inside a
     * lazy list.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Rows share 5dp of vertical spacing, so a row that is hidden leaves no gap.
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            SectionTitle(state.t("\u9009\u62e9\u5e74\u4efd", "Select Year"))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                for (y in availYears) {
                    // Comparing with a null selection is never true, so before any pick no year
                    // button is highlighted.
                    val selected = y == selYearState.value
                    Button(
                        onClick = {
                            // Picking a new year resets the month and day below it
                            selYearState.value = y
                            selMonthState.value = null
                            selDayState.value = null
                            state.clearSelection()
                        },
                        modifier = Modifier.height(40.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selected) primary else Color.White,
                            contentColor = if (selected) Color.White else ink
                        )
                    ) {
                        // The year number is shown followed by a fixed suffix string, the same in
                        // either language.
                        Text(
                            y.toString() + "\u5e74",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // An empty availMonths hides this row even after a year is picked, and the day row
            // then stays hidden because no month can be chosen.
            if (selYearState.value != null && availMonths.isNotEmpty()) {
                SectionTitle(state.t("\u9009\u62e9\u6708\u4efd", "Select Month"))
                // Its remembered scroll state lives only while this branch is composed, so after
                // the row is hidden and shown again it starts scrolled to the beginning.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    for (m in availMonths) {
                        val selected = m == selMonthState.value
                        Button(
                            onClick = {
                                // Picking a new month resets the day
                                selMonthState.value = m
                                selDayState.value = null
                                state.clearSelection()
                            },
                            modifier = Modifier.height(40.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selected) primary else Color.White,
                                contentColor = if (selected) Color.White else ink
                            )
                        ) {
                            // Months are 1-based: m = 1 reads index 0 of both label arrays, and m
                            // = 12 reads index 11, so each value in availMonths must lie between 1
                            // and the shorter array's length.
                            Text(
                                state.t(monthLabels[m - 1], monthLabelsEn[m - 1]),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            // The year check is repeated alongside the month check, so a non-null month left over
            // from another path cannot show days without a year.
            if (selYearState.value != null && selMonthState.value != null && availDays.isNotEmpty()) {
                SectionTitle(state.t("\u9009\u62e9\u65e5\u671f", "Select Day"))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    for (d in availDays) {
                        val selected = d == selDayState.value
                        // Picking a day touches no other selection; it only records the day and
                        // calls clearSelection like the other rows.
                        Button(
                            onClick = {
                                selDayState.value = d
                                state.clearSelection()
                            },
                            modifier = Modifier.height(40.dp),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selected) primary else Color.White,
                                contentColor = if (selected) Color.White else ink
                            )
                        ) {
                            // The day label gets a suffix in one form only; the other form shows
                            // the bare number.
                            Text(
                                state.t("${d}\u65e5", d.toString()),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}
