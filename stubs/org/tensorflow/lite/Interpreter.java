/*
 * Stand-in for TensorFlow Lite's Interpreter, used on the test class path only (the real runtime's
 * native library exists only for Android). It runs the smallest model format it defines itself,
 * all little-endian:
 *
 *   int32 inputLength, int32 classCount, then classCount rows of inputLength float32 weights.
 *
 * Input 0 is a [1, inputLength] float tensor; output 0 is one frame of logits, [1, classCount],
 * each the dot product of its weight row with the input.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    private final int inputLength;
    private final float[][] weights;

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer b = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.rewind();
        inputLength = b.getInt();
        int classCount = b.getInt();
        weights = new float[classCount][inputLength];
        for (float[] row : weights) {
            for (int i = 0; i < inputLength; i++) row[i] = b.getFloat();
        }
    }

    public Tensor getInputTensor(int index) {
        return () -> new int[] {1, inputLength};
    }

    public Tensor getOutputTensor(int index) {
        return () -> new int[] {1, weights.length};
    }

    public int getOutputTensorCount() {
        return 1;
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer in = ((ByteBuffer) inputs[0]).duplicate().order(ByteOrder.nativeOrder());
        in.rewind();
        float[] x = new float[inputLength];
        for (int i = 0; i < inputLength; i++) x[i] = in.getFloat();
        float[] logits = ((float[][]) outputs.get(0))[0];
        for (int c = 0; c < weights.length; c++) {
            float sum = 0f;
            for (int i = 0; i < inputLength; i++) sum += weights[c][i] * x[i];
            logits[c] = sum;
        }
    }

    @Override
    public void close() {}
}
