/*
 * Draws chat rows: MessageBubble shows one message, aligned to the end for your own messages and
 * to the start for the partner's. Its shape, fill, spacing and timestamp line all follow from
 * isMine and isConsecutive. ChatDateDivider draws a centred date label between groups of messages.
 * formatMessageTime turns the stored creation time into clock text for the timestamp line. No
 * state is shared: each call works only from its parameters.
 */
package com.example.feature.messages.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.util.CrushTimeFormatter
import com.example.data.model.DirectMessage
import com.example.ui.theme.CrushPink
import com.example.ui.theme.CrushWhite

/**
 * isConsecutive marks a message that follows another in the same run, which tightens the top gap
 * and one top corner. With showTimestamp set to false, the whole time line and the sent or read
 * icon are left out.
 */
@Composable
fun MessageBubble(
    message: DirectMessage,
    isConsecutive: Boolean = false,
    showTimestamp: Boolean = true,
    modifier: Modifier = Modifier
) {
    val isMine = message.isMine

    // Only your own messages get a gradient. The null for partner messages is what the Box below
    // checks to fall back to incomingBgColor, so fill and isMine never disagree.
    val bubbleGradient = if (isMine) {
        Brush.linearGradient(
            colors = listOf(Color(0xFFFF2D78), Color(0xFFE91E63))
        )
    } else null

    // The bottom corner on the sender's side is 4dp and works as a tail. For a consecutive
    // message, the top corner on that side shrinks to 6dp so stacked bubbles read as one group. An
    // own consecutive message ends up with corners 18, 6, 18 and 4dp (topStart, topEnd,
    // bottomStart, bottomEnd).
    val bubbleShape = if (isMine) {
        RoundedCornerShape(
            topStart = 18.dp, topEnd = if (isConsecutive) 6.dp else 18.dp,
            bottomStart = 18.dp, bottomEnd = 4.dp
        )
    } else {
        RoundedCornerShape(
            topStart = if (isConsecutive) 6.dp else 18.dp, topEnd = 18.dp,
            bottomStart = 4.dp, bottomEnd = 18.dp
        )
    }
    val incomingBgColor = MaterialTheme.colorScheme.surfaceVariant
    // The text colour is paired with the fill: CrushWhite on the gradient, and onSurfaceVariant on
    // the surfaceVariant background.
    val textColor = if (isMine) CrushWhite else MaterialTheme.colorScheme.onSurfaceVariant

    // The 48dp inset on the far side keeps a bubble from spanning the screen. Vertical gaps add up
    // from this row's top and the previous row's bottom: 1.5 + 1.5 = 3dp inside a run, and 4 + 1.5
    // = 5.5dp otherwise. The test tag holds the side and the message id, so tests can find one
    // exact bubble.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = if (isMine) 48.dp else 12.dp,
                end = if (isMine) 12.dp else 48.dp,
                top = if (isConsecutive) 1.5.dp else 4.dp,
                bottom = 1.5.dp
            )
            .testTag(if (isMine) "message_bubble_mine_${message.id}" else "message_bubble_partner_${message.id}"),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Bubbles grow with their text up to 290dp and then wrap. The end or start alignment puts
        // the time line under the bubble's sender-side edge.
        Column(
            modifier = Modifier.widthIn(max = 290.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
        ) {
            // Bubble
            Box(
                modifier = Modifier
                    .clip(bubbleShape)
                    .then(
                        if (bubbleGradient != null) Modifier.background(bubbleGradient)
                        else Modifier.background(incomingBgColor)
                    )
                    .padding(horizontal = 13.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = message.message,
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp)
                )
            }

            // Timestamp row
            if (showTimestamp) {
                val rawTime = message.createdAt
                // A null or blank createdAt drops the whole line, so an own message without a time
                // shows no sent or read icon either.
                if (!rawTime.isNullOrBlank()) {
                    Row(
                        modifier = Modifier.padding(start = 4.dp, top = 2.dp, end = 4.dp),
                        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val timeStr = formatMessageTime(rawTime)
                        Text(
                            text = timeStr,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Normal)
                        )
                        // The delivery state is shown only under your own messages.
                        if (isMine) {
                            Spacer(modifier = Modifier.width(3.dp))
                            // A read message gets the double check in CrushPink at 12dp. Otherwise
                            // a single, dimmer 11dp check shows it as sent.
                            if (message.isRead) {
                                Icon(
                                    imageVector = Icons.Default.DoneAll,
                                    contentDescription = "Read",
                                    modifier = Modifier.size(12.dp),
                                    tint = CrushPink
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = "Sent",
                                    modifier = Modifier.size(11.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The dateText is shown exactly as passed in, so callers format it first. The test tag contains
 * that same text, so two dividers with equal text share one tag.
 */
@Composable
fun ChatDateDivider(
    dateText: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.testTag("chat_date_divider_$dateText")
        ) {
            Text(
                text = dateText,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp)
            )
        }
    }
}

// Falls back to the raw value when the formatter yields a blank string
private fun formatMessageTime(rawTime: String): String {
    // If the formatter returns "" or only spaces for a value it cannot parse, the time line shows
    // the stored createdAt string unchanged rather than an empty label.
    return CrushTimeFormatter.formatClockTime(rawTime).takeIf { it.isNotBlank() } ?: rawTime
}
