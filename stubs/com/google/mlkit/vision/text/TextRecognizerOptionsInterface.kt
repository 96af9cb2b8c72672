// Doublure de ML Kit, pour les essais ici seulement (la lecture se fait avec tesseract).
package com.google.mlkit.vision.text

interface TextRecognizerOptionsInterface
