/*
 * Stand-in for TensorFlow Lite's Tensor, used on the test class path only (the real runtime's
 * native library exists only for Android). Only what the app calls.
 */
package org.tensorflow.lite;

public interface Tensor {
    int[] shape();
}
