/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.meltevia.wenote.recording;

class EmptyPlaceholder
{}
