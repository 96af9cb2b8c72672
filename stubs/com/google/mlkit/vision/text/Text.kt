// Doublure de ML Kit, pour les essais ici seulement : le texte lu par tesseract.
package com.google.mlkit.vision.text

import android.graphics.Rect

/**
 * Only elements carry text, unlike ML Kit.
 */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?)
}
