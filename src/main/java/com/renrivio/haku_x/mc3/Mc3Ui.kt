package com.renrivio.haku_x.mc3

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

val CutShape = CutCornerShape(topStart = 12.dp, topEnd = 0.dp, bottomEnd = 12.dp, bottomStart = 0.dp)

// Full-screen backdrop: the image cropped to fill (or a vertical gradient
// fallback when there is none), the ambient effects layer, a left-to-right
// scrim, then the content on top. `streaks` sets how many falling streaks
// the effects layer draws.
@Composable
fun Mc3Backdrop(
    image: ImageBitmap?,
    streaks: Int,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    Box(modifier.fillMaxSize().background(Mc3Colors.night), contentAlignment = Alignment.TopStart) {
        if (image != null) {
            Image(image, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                0f to Mc3Colors.night, 0.55f to Color(0xFF0B1B38), 0.56f to Color(0xFF071225), 1f to Color(0xFF0A2347)))) 
        }
        // The effects draw over the image but under the scrim, so the scrim also dims them.
        AmbientFx(streaks)
        Box(Modifier.fillMaxSize().background(
            Brush.horizontalGradient(0f to Color(0xD9020611), 0.5f to Color(0x4D020611), 1f to Color(0xA6020611))))
        content()
    }
}

// Progress bar: a clamped gradient fill inside a dark cut-corner frame.
@Composable
fun Mc3ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // Clamping keeps the fraction passed to fillMaxWidth within 0–1. At 0 the fill has no width.
    val p = progress.coerceIn(0f, 1f)
    val shape = CutCornerShape(topStart = 6.dp, topEnd = 0.dp, bottomEnd = 6.dp, bottomStart = 0.dp)
    Box(
        modifier
            .height(14.dp)
            .clip(shape)
            .background(Color(0xB3061026), shape)
            .border(1.dp, Mc3Colors.slate.copy(alpha = 0.5f), shape), contentAlignment = Alignment.TopStart) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(p).background(Brush.horizontalGradient(listOf(Mc3Colors.accentDeep, Mc3Colors.accent, Mc3Colors.accentSoft))))
    }
}

// Cut-corner button. A gradient frame over a translucent gradient core so
// the backdrop shows through. Focus or press brightens the frame and adds
// an accent glow.
@Composable
fun Mc3Button(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, primary: Boolean = false, enabled: Boolean = true) {
    // remember keeps one interaction source, so the focus and press state survive recomposition.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    val lit = focused || pressed
    val fill =
        if (lit) Brush.horizontalGradient(listOf(Color(0xE61C5FB8), Color(0xE60A2A55)))
        else if (primary) Brush.horizontalGradient(listOf(Color(0xE60F3470), Color(0xE6081B3D)))
        else Brush.horizontalGradient(listOf(Color(0xE60E1A30), Color(0xE6060D1C)))

    val frame: Brush =
        if (lit) SolidColor(Mc3Colors.accentSoft)
        else if (primary) Brush.horizontalGradient(listOf(Mc3Colors.accentSoft.copy(alpha = 0.8f), Mc3Colors.slate.copy(alpha = 0.3f)))
        else Brush.horizontalGradient(listOf(Mc3Colors.slate.copy(alpha = 0.5f), Mc3Colors.slate.copy(alpha = 0.15f)))

    Box(modifier
            .heightIn(min = 48.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .then(if (lit) Modifier.shadow(14.dp, CutShape, ambientColor = Mc3Colors.accentSoft, spotColor = Mc3Colors.accentSoft) else Modifier)
            .clip(CutShape)
            .background(fill, CutShape)
            .border(if (lit) 1.5.dp else 1.dp, frame, CutShape)
            .clickable(source, null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center) {
        Text(text, style = Mc3Type.button)
    }
}

// Menu row: line-art icon + label with an accent sweep behind it that
// fades in while the row is focused, pressed or highlighted.
@Composable
fun Mc3MenuItem(text: String, icon: Mc3Icon, onClick: () -> Unit, modifier: Modifier = Modifier, highlighted: Boolean = false, enabled: Boolean = true) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val pressed by source.collectIsPressedAsState()
    // Focus, press and explicit highlight all drive the same glow; the
    // sweep, border and left tab are invisible without it.
    val hover = focused || pressed || highlighted
    // glow animates between 0 and 1 over 160 ms and scales every highlight alpha below.
    val glow by animateFloatAsState(if (hover) 1f else 0f, tween(160), label = "mc3-item-glow")
    val shape = RoundedCornerShape(6.dp)
    Row(modifier
            .heightIn(min = 56.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(Mc3Colors.accent.copy(alpha = 0.55f * glow), Mc3Colors.accentDeep.copy(alpha = 0.12f * glow))), shape)
            .border(1.dp, Mc3Colors.accentSoft.copy(alpha = 0.55f * glow), shape)
            .drawBehind { drawRect(Mc3Colors.accentSoft.copy(alpha = glow), size = Size(3.dp.toPx(), size.height)) }
            .clickable(source, null, enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Mc3IconView(icon, color = if (hover) Mc3Colors.ice else Mc3Colors.accentSoft)
        Spacer(Modifier.width(18.dp))
        Text(text, style = Mc3Type.button.copy(
            color = if (hover) Mc3Colors.ice else Mc3Colors.ice.copy(alpha = 0.9f),
            fontSize = 18.sp, fontWeight = if (hover) FontWeight.Bold else FontWeight.Medium, letterSpacing = 1.5.sp))
    }
}

// Panel surface: a translucent horizontal gradient that fades out to the
// right, an accent rule along the left edge, and scrollable column content.
@Composable
fun Mc3Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .background(Brush.horizontalGradient(0f to Color(0xCC061026), 0.7f to Color(0xA6071228), 1f to Color(0x59071228)))
            .drawBehind { drawRect(Mc3Colors.accentSoft.copy(alpha = 0.6f), size = Size(2.dp.toPx(), size.height)) }
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
}

// Decorative effects layer: drifting glows, twinkling sparkle dots and
// falling streaks, all driven by a looping 9-second clock.
@Composable
private fun AmbientFx(streakCount: Int) {
    val sparks = remember {
        // The fixed seed gives the same sparkle layout on every launch, and remember keeps it
        // across recompositions.
        val rng = Random(11)
        // laps is a whole number from 1 to 3, so y shifts by whole units over one clock cycle and
        // does not jump when the clock restarts.
        List(46) { Spark(rng.nextFloat(), rng.nextFloat(), 1 + rng.nextInt(3), 1.2f + rng.nextFloat() * 2.4f, 0.25f + rng.nextFloat() * 0.6f) }
    }
    // The list is rebuilt only when streakCount changes. Because the seed is the same, the first
    // streaks keep their positions when the count grows or shrinks.
    val drops = remember(streakCount) {
        val rng = Random(23)
        // laps is a whole number from 4 to 8, so streaks stay continuous across the restart.
        // Length is 3–8% of the height, and width runs from 0.8 to 1.8 dp.
        List(streakCount) { Streak(rng.nextFloat(), rng.nextFloat(), 0.03f + rng.nextFloat() * 0.05f, 4 + rng.nextInt(5), 0.8f + rng.nextFloat() * 1.0f) }
    }
    val t = rememberInfiniteTransition(label = "mc3-fx")
    val frame by t.animateFloat(0f, 1f, infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Restart), label = "mc3-fx-clock")
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // Slow glows drifting from right to left across the lower part.
        for (i in 0 until 3) {
            // The i / 3 offset spaces the three glows a third of a cycle apart.
            val p = (frame + i / 3f) % 1f
            // cx runs from 1.15·w down to -0.15·w, so each glow enters and leaves off-screen.
            val cx = w * (1.15f - p * 1.3f)
            val cy = h * (0.66f + sin((p * 2f + i) * PI.toFloat()) * 0.08f)
            val radius = h * (0.5f + i * 0.1f)
            // The alpha follows sin(p·π), which is 0 at p = 0 and p = 1 and peaks at 0.16 when p =
            // 0.5. This hides the glow's jump from the left edge back to the right.
            drawCircle(Brush.radialGradient(listOf(Color(0xFF3C9BFF).copy(alpha = 0.16f * sin(p * PI.toFloat())), Color.Transparent), Offset(cx, cy), radius), radius, Offset(cx, cy))
        }

        // Sparkle field: tiny twinkling dots drifting up and to the left.
        for (s in sparks) {
            // Kotlin's % keeps the sign of the dividend, so adding 1 and taking % 1 again wraps
            // negatives into [0, 1). For example, 0.2 - 0.7 = -0.5, then -0.5 % 1 = -0.5, + 1 =
            // 0.5. The x drift, (laps + 1) / 2 with whole-number division, is also whole, so x does
            // not jump at the restart either.
            val x = (((s.x - frame * ((s.laps + 1) / 2)) % 1f) + 1f) % 1f
            val y = (((s.y - frame * s.laps) % 1f) + 1f) % 1f
            // twinkle ranges from 0.2 to 1.0. A full cycle adds laps·2π, so it is continuous at
            // the restart.
            val twinkle = 0.6f + 0.4f * sin((frame * s.laps * 2f + s.x * 3f) * PI.toFloat())
            // radius is in dp and is converted to pixels with density.
            drawCircle(Mc3Colors.accentSoft.copy(alpha = 0.7f * (s.alpha * twinkle)), radius = s.radius * density, center = Offset(x * w, y * h))
        }

        // Falling streaks, slightly slanted, fading out at both ends.
        for (sk in drops) {
            // The sum here is never negative, but the same wrap keeps p in [0, 1) like the sparkle
            // positions.
            val p = (((sk.y + frame * sk.laps) % 1f) + 1f) % 1f
            val x0 = sk.x * w
            val y0 = p * h
            val y1 = y0 + sk.length * h
            drawLine(
                Brush.verticalGradient(listOf(Color.Transparent, Color(0xFF7FDBFF).copy(alpha = 0.4f), Color.Transparent), y0, y1),
                Offset(x0, y0), Offset(x0 - (y1 - y0) * 0.15f, y1), sk.width * density)
        }
    }
}

/** One sparkle dot of the ambient layer: start position, laps per clock cycle, radius (dp), alpha. */
private class Spark(val x: Float, val y: Float, val laps: Int, val radius: Float, val alpha: Float)

/** One falling streak: start position, length (fraction of height), laps per cycle, width (dp). */
private class Streak(val x: Float, val y: Float, val length: Float, val laps: Int, val width: Float)

/** The MC3 palette: deep night blues with an electric-blue accent. */
object Mc3Colors {
    val night = Color(0xFF020611)
    val ink = Color(0xFF07101F)
    val panel = Color(0xFF0A1630)
    val ice = Color(0xFFE6F2FF)
    val iceDim = Color(0xFF9FB4CF)
    val accent = Color(0xFF2E8BFF)
    val accentSoft = Color(0xFF7FC4FF)
    val accentDeep = Color(0xFF0B3D91)
    val slate = Color(0xFF5A6F8F)
    val mint = Color(0xFF5BE3B0)
    val danger = Color(0xFFFF5A4A)
}

/** Text styles of the MC3 screens. */
object Mc3Type {
    val small = TextStyle(color = Mc3Colors.iceDim, fontSize = 13.sp, lineHeight = 17.sp)
    val body = TextStyle(color = Mc3Colors.ice, fontSize = 15.sp, lineHeight = 20.sp)
    val heading = TextStyle(color = Mc3Colors.ice, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
    val button = TextStyle(color = Mc3Colors.ice, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

/** Optional pictures and sounds packaged in res/raw, looked up by name. */
object Mc3Assets {
    fun has(context: Context, name: String): Boolean = rawId(context, name) != 0

    fun rawId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "raw", context.packageName)
}

/** The res/raw picture [name] decoded once, or null when there is none. */
@Composable
fun rememberRawImage(name: String): ImageBitmap? {
    val context = LocalContext.current
    return remember(name) {
        val id = Mc3Assets.rawId(context, name)
        if (id == 0) null
        else context.resources.openRawResource(id).use { BitmapFactory.decodeStream(it) }?.asImageBitmap()
    }
}

/** Body text in [color]; [small] takes the small style. */
@Composable
fun Mc3Text(text: String, color: Color = Mc3Colors.ice, small: Boolean = false) {
    Text(text, style = (if (small) Mc3Type.small else Mc3Type.body).copy(color = color))
}

/** A scrolling column of settings rows. */
@Composable
fun Mc3Scroll(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
