/*
 * A one-time-code entry: a hidden, 1dp, fully transparent text field takes the keyboard input, and
 * a row of fixed-size boxes draws one character of the caller-owned value in each. The caller
 * holds the state. Each edit is reduced to digits, cut to length and passed to onOtpChange, and
 * only the value handed back in is drawn. Tapping the row focuses the hidden field through one
 * shared FocusRequester. onComplete fires when an edit fills every slot, or when the keyboard's
 * Done action runs with a full value.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.crushDark
import com.example.ui.theme.crushErrorColor
import com.example.ui.theme.crushPink
import com.example.ui.theme.crushWhite

/**
 * Parameters form alias chains whose defaults feed the next one: otp into value, onOtpChanged into
 * onValueChange into onOtpChange, hasError into isError, onDone into onComplete. The body reads
 * only the last name in each chain. A caller passing just onOtpChanged is therefore called through
 * onOtpChange, and an explicit value wins over otp.
 */
@Composable
fun CrushOtpInput(
    otp: String = "",
    value: String = otp,
    onOtpChanged: (String) -> Unit = {},
    onValueChange: (String) -> Unit = onOtpChanged,
    onOtpChange: (String) -> Unit = onValueChange,
    modifier: Modifier = Modifier,
    length: Int = 6,
    hasError: Boolean = false,
    isError: Boolean = hasError,
    enabled: Boolean = true,
    onDone: ((String) -> Unit)? = null,
    onComplete: ((String) -> Unit)? = onDone
) {
    // Remembered so the hidden field and the row's click handler keep the same requester across
    // recompositions.
    val focusRequester = remember { FocusRequester() }
    val boxShape = RoundedCornerShape(16.dp)

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Hidden BasicTextField to drive numeric entry and keyboard capture
        BasicTextField(
            value = value,
            onValueChange = { newVal ->
                // Keep only digits, limit to length
                val filtered = newVal.filter { it.isDigit() }.take(length)
                onOtpChange(filtered)
                if (filtered.length == length && onComplete != null) {
                    // This fires on every edit whose filtered result is full, not just the first.
                    // Pasting "1234567" with length 6 yields "123456" and fires. A later keystroke
                    // filters back to "123456" and fires again.
                    onComplete(filtered)
                }
            },
            modifier = Modifier
                .size(1.dp)
                .alpha(0f) // Completely hidden but still captures keyboard input
                .focusRequester(focusRequester)
                .testTag("otp_hidden_input"),
            enabled = enabled,
            textStyle = TextStyle(color = Color.Transparent),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (value.length == length && onComplete != null) {
                        // This checks the current value parameter, not the text being typed. If
                        // the caller has not passed the last edit back in, Done sees the older
                        // string.
                        onComplete(value)
                    }
                }
            ),
            cursorBrush = SolidColor(Color.Transparent)
        )

        // Visible customized boxes
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // While disabled, taps do nothing. A null indication means no ripple is drawn
                    // either way.
                    if (enabled) {
                        focusRequester.requestFocus()
                    }
                }
                .testTag("otp_input_row"),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            for (index in 0 until length) {
                // value itself is never filtered here. With value "12345678" and length 6, the row
                // shows only "123456". isFocused is false for every box, because no index reaches
                // 8.
                val char = value.getOrNull(index)?.toString() ?: ""
                // The "focused" box is the next empty slot, not real focus state. Once every slot
                // is filled, no box is highlighted, because the index never reaches
                // value.length.
                val isFocused = (index == value.length) && enabled
                val isFilled = index < value.length
                
                // Compute dynamic colors
                val borderColor = when {
                    // Error styling takes precedence over both the next-slot and filled styles.
                    isError -> crushErrorColor
                    isFocused -> crushPink
                    isFilled -> Color(0xFFC0A5CB)
                    else -> Color(0xFFE8DCE8)
                }
                
                val backgroundColor = when {
                    isError -> Color(0xFFFFF0F3)
                    isFocused -> Color(0xFFFFF8FA)
                    else -> crushWhite
                }

                // The next empty slot and all error boxes get the thicker 2dp border. Others get
                // 1.2dp.
                val boxBorderWidth = if (isFocused || isError) 2.dp else 1.2.dp

                Box(
                    modifier = Modifier
                        .size(width = 48.dp, height = 56.dp)
                        .clip(boxShape)
                        .background(backgroundColor)
                        .border(boxBorderWidth, borderColor, boxShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Slots past the end of value show an empty string, so the box keeps its size
                    // with no digit.
                    Text(
                        text = char,
                        style = MaterialTheme.typography.titleLarge.copy(
                            color = if (isError) crushErrorColor else crushDark,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                    )
                }
            }
        }
    }
}
