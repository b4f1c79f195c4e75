/*
 * Builds a full-screen video player on top of an SppeEngine that is created once per screen and
 * survives recomposition. A SurfaceView created inside AndroidView reports through
 * SurfaceCallback, which flips surfaceReady. That flip triggers a single open of the source, which
 * receives the openError, playing, backend and duration state holders. Once the engine is open, a
 * 250ms loop polls it into the position, duration and frame state that the top bar, slider and
 * transport buttons read. The PlayerHandle writes into the same playing and position state through
 * its ui callbacks, so remote keys, the agent and on-screen buttons all share one view of
 * transport state.
 */
package net.ralvimex.scorpioplayer2027.ui

import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.agent.PlayerHandle
import net.ralvimex.scorpioplayer2027.engine.SppeEngine
import net.ralvimex.scorpioplayer2027.engine.SubtitleOverlayView
import kotlin.math.max

/**
 * The player: SppeEngine → SurfaceView → SubtitleOverlayView, with a top bar,
 * a seek bar, ±10s skip and a round play/pause button. Action names arriving on
 * [actions] drive the transport, and the [PlayerHandle] is registered with
 * [AgentHub] while the screen is shown.
 */
@Composable
fun PlayerScreen(
    url: String,
    title: String,
    onBack: () -> Unit,
    actions: Flow<String>? = null,
    nonce: Long = 0L,
) {
    val ctx = LocalContext.current
    // remember has no keys, so the same engine is kept across recompositions until the screen
    // leaves composition.
    val engine = remember { SppeEngine(ctx) }
    // url, title and nonce are captured only on first composition; if the caller later passes
    // different values, the handle keeps the originals.
    val handle = remember { PlayerHandle(engine, url, title, nonce) }
    val surfaceReady = remember { mutableStateOf(false) }
    // An empty string means no error; the status line checks isNotEmpty before showing it and
    // switching to the danger colour.
    val openError = remember { mutableStateOf("") }
    val playing = remember { mutableStateOf(false) }
    val position = remember { mutableStateOf(0.0) }
    val duration = remember { mutableStateOf(0.0) }
    // Stays empty until a backend name is written; the top bar shows "…" in the meantime.
    val backend = remember { mutableStateOf("") }
    val frames = remember { mutableStateOf(0) }
    // Non-null only while the user drags the slider. The slider shows this value instead of the
    // polled position, so the 250ms clock cannot pull the thumb back mid-drag.
    val seekTarget = remember { mutableStateOf<Double?>(null) }
    // Ensures the source is opened only once, even if the surface is recreated.
    val openStarted = remember { mutableStateOf(false) }

    // Open the source once the surface exists.
    LaunchedEffect(surfaceReady.value) {
        // The effect restarts whenever surfaceReady changes, including a false-then-true cycle
        // when the surface is recreated. The openStarted check turns every restart after the first
        // into a no-op.
        if (surfaceReady.value && !openStarted.value) {
            openStarted.value = true
            // Finish opening even if this effect is cancelled mid-way.
            withContext(NonCancellable) {
                OpenEffect(engine, handle, url, openError, playing, backend, duration).run()
            }
        }
    }

    // Wire transport state back to the agent surface and register the handle; the handle is
    // unregistered again when the screen leaves.
    DisposableEffect(handle) {
        // These lambdas let the handle push play state and position into the same Compose state
        // that the clock loop and buttons use.
        handle.uiPlaying = { p -> playing.value = p }
        handle.uiPosition = { t -> position.value = t }
        handle.close = onBack
        // Plain assignment, so this replaces whatever handle AgentHub held before.
        AgentHub.player = handle
        AgentHub.setScreen("player")
        // The returned result runs when the key changes or the screen leaves. Because handle is
        // remembered without keys, that in practice means only on leaving.
        ClearPlayerOnDispose(handle)
    }

    // Remote keys drive the transport.
    LaunchedEffect(actions) {
        // A null flow means nothing is collected. Otherwise collection suspends here until the
        // flow ends or a new actions instance cancels this effect.
        actions?.collect(KeyCommandCollector(engine, onBack, playing, position))
    }

    // Keep the handle's play-state in sync with the UI.
    LaunchedEffect(playing.value) { handle.playing = playing.value }

    // Live clock (250ms): position, duration, frame count and end-of-stream.
    LaunchedEffect(engine.isOpen, playing.value) {
        // The loop ends when isOpen reads false. It starts again only when a key changes, for
        // example when playing toggles.
        while (engine.isOpen) {
            position.value = engine.clockSeconds()
            // Duration is latched: the first positive value is kept and the engine is no longer
            // asked. For example, readings of 0 and then 5400 leave duration at 5400 from then on.
            duration.value = if (duration.value > 0) duration.value else engine.durationSeconds()
            frames.value = engine.hwFrames() + engine.swBlitted()
            // Only the UI flag is cleared. Because playing is a key of this effect, clearing it
            // cancels this loop and relaunches it.
            if (engine.isEof()) playing.value = false
            delay(250)
        }
    }
    // Drop the engine when the player screen leaves composition, recording
    // the position reached for this source first.
    DisposableEffect(Unit) { ReleasePlayerOnDispose(engine, ctx, url, handle) }

    // The AndroidView is declared first, so the Column of controls draws above the video and
    // subtitles.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The engine-owned surface plus the read-only subtitle overlay.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { c ->
                val box = FrameLayout(c)
                val surface = SurfaceView(c)
                handle.surfaceView = surface
                val subs = SubtitleOverlayView(c).apply { this.engine = engine }
                box.addView(surface, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                box.addView(subs, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                // The surface is handed to the engine before surfaceReady flips, so open() runs
                // with it attached; openStarted stays true, so a later surface only re-attaches.
                surface.holder.addCallback(SurfaceCallback(engine, surfaceReady))
                box
            },
        )

        // Insets apply only to the chrome; the video behind it stays edge to edge.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
            // top bar
            Row(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onSurface)
                }
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.bodyMedium, color = Ink.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        buildString {
                            // The frame count is the sum of hwFrames and swBlitted, as polled by
                            // the clock loop.
                            append(if (backend.value.isEmpty()) "…" else backend.value)
                            append(" · ${frames.value} frames")
                            if (openError.value.isNotEmpty()) append(" · ${openError.value}")
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (openError.value.isNotEmpty()) Ink.danger else Ink.textDim,
                        maxLines = 2,
                    )
                }
            }

            // spacer between the top bar and the bottom controls
            Box(Modifier.weight(1f))

            // bottom chrome: seek bar + transport
            Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f)).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(fmt(position.value), style = MaterialTheme.typography.bodySmall, color = Ink.textDim)
                    // max(1f, duration) keeps the range non-empty before the duration is known.
                    // For example, with duration 0 and position 3, the range is 0..1 and the thumb
                    // is clamped to 1.
                    Slider(
                        value = (seekTarget.value ?: position.value).toFloat().coerceIn(0f, max(1f, duration.value.toFloat())),
                        onValueChange = { seekTarget.value = it.toDouble() },
                        onValueChangeFinished = {
                            seekTarget.value?.let {
                                // The displayed position becomes the engine's reported landing
                                // time rather than the requested value.
                                engine.seekTo(it)
                                position.value = engine.lastSeekLandedSeconds()
                            }
                            seekTarget.value = null
                        },
                        valueRange = 0f..max(1f, duration.value.toFloat()),
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    )
                    Text(fmt(duration.value), style = MaterialTheme.typography.bodySmall, color = Ink.textDim)
                }
                Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // Rewinding is clamped at zero, so from 4s the seek goes to 0 rather than -6.
                    IconButton(onClick = {
                        engine.seekTo((position.value - 10).coerceAtLeast(0.0))
                        position.value = engine.lastSeekLandedSeconds()
                    }) {
                        Icon(Icons.Filled.Replay10, contentDescription = "Back 10s", tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(32.dp))
                    }
                    // Play/pause pill.
                    Box(
                        Modifier.size(56.dp).clip(RoundedCornerShape(28.dp)).background(Ink.accent).padding(0.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The local flag flips immediately after the engine call; the clock loop
                        // then restarts because playing is one of its keys.
                        IconButton(onClick = {
                            if (playing.value) { engine.pause(); playing.value = false }
                            else { engine.play(); playing.value = true }
                        }) {
                            Icon(
                                if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                contentDescription = if (playing.value) "Pause" else "Play",
                                tint = Ink.background,
                            )
                        }
                    }
                    // There is no upper clamp here, so near the end the engine is asked to seek to
                    // position + 10 as is.
                    IconButton(onClick = { engine.seekTo(position.value + 10); position.value = engine.lastSeekLandedSeconds() }) {
                        Icon(Icons.Filled.Forward10, contentDescription = "Forward 10s", tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(32.dp))
                    }
                }
            }
        }
    }
}

/**
 * Formats seconds as m:ss with no hour field, truncating fractions. For example, 3725.9 becomes
 * 3725, which shows as "62:05". Zero, negative and NaN inputs all show "0:00".
 */
private fun fmt(s: Double): String {
    if (s <= 0 || s.isNaN()) return "0:00"
    val i = s.toInt()
    return "%d:%02d".format(i / 60, i % 60)
}
