/*
 * Builds the Material 3 theme: it picks a colour scheme, applies the semi-bold heading typography,
 * and tints the status bar to match. From Android 12 (API 31) on, the scheme comes from the
 * device's dynamic colours; before that it uses the fixed light or dark palette below. The four
 * public colours never change with the active palette.
 */
package fr.selnonex.verifstores.ui

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

private val BleuChantier = Color(0xFF1F4E79)
private val BleuClair = Color(0xFF4472C4)
private val Ardoise = Color(0xFF1A1C1E)
/**
 * Unlike the private colours, these are visible outside the file. Only the light palette reuses
 * two of them, RougeBloquant as error and AmbreAVerifier as tertiary.
 */
val RougeBloquant = Color(0xFFBA1A1A)
val AmbreAVerifier = Color(0xFFB2611A)
val BleuInfo = Color(0xFF2E6B9E)
val VertOk = Color(0xFF2E7D32)

private val ClairPalette = lightColorScheme(
    primary = BleuChantier,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E4FF),
    onPrimaryContainer = Color(0xFF001C38),
    secondary = BleuClair,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDCE4F9),
    onSecondaryContainer = Color(0xFF141B2C),
    tertiary = AmbreAVerifier,
    onTertiary = Color.White,
    background = Color(0xFFF8F9FC),
    onBackground = Ardoise,
    surface = Color.White,
    onSurface = Ardoise,
    surfaceVariant = Color(0xFFE1E2EC),
    onSurfaceVariant = Color(0xFF44474F),
    error = RougeBloquant,
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outlineVariant = Color(0xFFC4C6D0),
)

/**
 * Dark fallback used only before Android 12. It sets fewer roles than the light palette, so the
 * secondary and error containers and outlineVariant take darkColorScheme defaults.
 */
private val SombrePalette = darkColorScheme(
    primary = Color(0xFFA3C9FF),
    onPrimary = Color(0xFF00325B),
    primaryContainer = Color(0xFF00497F),
    onPrimaryContainer = Color(0xFFD3E4FF),
    secondary = Color(0xFFC0C7DC),
    onSecondary = Color(0xFF2A3042),
    tertiary = Color(0xFFFFB77C),
    onTertiary = Color(0xFF4C2700),
    background = Color(0xFF111318),
    onBackground = Color(0xFFE2E2E9),
    surface = Color(0xFF191C20),
    onSurface = Color(0xFFE2E2E9),
    surfaceVariant = Color(0xFF44474F),
    onSurfaceVariant = Color(0xFFC4C6D0),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
)

/**
 * Graisse semi-grasse sur les titres et les étiquettes ; le corps du
 * texte garde la typographie par défaut.
 */
private val Typo = Typography().run {
    copy(
        headlineSmall = headlineSmall.copy(
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.2).sp,
        ),
        titleLarge = titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = titleMedium.copy(fontWeight = FontWeight.SemiBold),
        labelLarge = labelLarge.copy(fontWeight = FontWeight.SemiBold),
    )
}

@Composable
fun ThemeVerifStores(
    sombre: Boolean = isSystemInDarkTheme(),
    contenu: @Composable () -> Unit,
) {
    val contexte = LocalContext.current
    val palette = when {
        // The dynamic schemes need API 31, hence this version check before calling them.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (sombre) {
                dynamicDarkColorScheme(contexte)
            } else {
                dynamicLightColorScheme(contexte)
            }
        sombre -> SombrePalette
        else -> ClairPalette
    }
    val vue = LocalView.current
    if (!vue.isInEditMode) {
        // SideEffect runs after every successful composition, so the window follows changes to
        // palette or sombre without being touched mid-composition.
        SideEffect {
            // Precondition: the view's context must itself be an Activity, or the cast throws.
            val fenetre = (vue.context as Activity).window
            // La barre d'état prend la couleur de fond de la palette.
            fenetre.statusBarColor = palette.background.toArgb()
            // A light status bar appearance means dark icons, so this is the opposite of sombre.
            // For example, sombre = false gives dark icons over the light background.
            WindowCompat.getInsetsController(fenetre, vue).isAppearanceLightStatusBars =
                !sombre
        }
    }
    // Composables inside contenu, such as CarteFeuilleBloc, read their colours and text styles
    // from this MaterialTheme.
    MaterialTheme(colorScheme = palette, typography = Typo, content = contenu)
}
