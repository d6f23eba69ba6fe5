/*
 * Supplies the latest amplitude value that RippleBackground reads when starting a ripple.
 */
package com.meltevia.wenote.recording;

@FunctionalInterface
public interface AmplitudeSource {
    int getAmplitude();
}
