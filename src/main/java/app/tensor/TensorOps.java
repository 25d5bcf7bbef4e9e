/*
 * Runs neural-network forward-pass steps on Tensor objects whose getData arrays are indexed
 * row-major, with the last axis varying fastest. The steps include dense layers built on matrix
 * multiply, valid 1D convolution, overlapping max pooling, row-wise softmax, flattening, embedding
 * lookup, feature concatenation and broadcast bias. Each method first asks CrashShield whether
 * TensorOps is flagged and returns null or does nothing if it is. Any Throwable goes to
 * CrashShield.handleThrowable, so shape mismatches surface as a null result or an unchanged
 * tensor, not an exception. Methods marked InPlace, and flattenFrom, change their argument; the
 * rest allocate a new Tensor.
 */
package app.tensor;

import crashshield.CrashShield;

// Tensor の要素演算・行列演算ユーティリティ集。
// すべての関数はインプレース演算か新規 Tensor を返すファクトリメソッドとして実装される。
public final class TensorOps {

    // 共有インスタンス
    public static final TensorOps instance = new TensorOps();

    private TensorOps() {}

    // 各要素に ReLU 活性化: max(0, x) をインプレースで適用
    public static final void reluInPlace(Tensor x) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return;
        }
        try {
            float[] xData = x.getData();
            for (int i = 0; i < xData.length; i++) {
                // NaN fails the comparison and passes through unchanged; only values strictly
                // below zero become 0.
                if (xData[i] < 0) xData[i] = 0;
            }
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
        }
    }

    // 転置 X^T: [M, N] -> [N, M]
    public static final Tensor transpose(Tensor x) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return null;
        }
        try {
            int rows = x.getDim(0);
            int cols = x.getDim(1);
            Tensor tsr = new Tensor(new int[]{cols, rows});
            float[] xData = x.getData();
            float[] tsrData = tsr.getData();
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Element (i, j) moves to (j, i). For example, in a 2x3 input, element (0, 2)
                    // at source index 2 lands at destination index 2*2+0 = 4 of the 3x2 output.
                    tsrData[(j * rows) + i] = xData[(i * cols) + j];
                }
            }
            return tsr;
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
            return null;
        }
    }

    // 軸順 (0,1,2)->(2,1,0): [A, B, C] -> [C, B, A]
    public static final Tensor permute3d(Tensor x) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return null;
        }
        try {
            int dim0 = x.getDim(0);
            int dim1 = x.getDim(1);
            int dim2 = x.getDim(2);
            Tensor tsr = new Tensor(new int[]{dim2, dim1, dim0});
            float[] xData = x.getData();
            float[] tsrData = tsr.getData();
            for (int i = 0; i < dim0; i++) {
                for (int j = 0; j < dim1; j++) {
                    for (int k = 0; k < dim2; k++) {
                        // Element (i, j, k) moves to (k, j, i). For example, with input [2,3,4],
                        // element (0,1,2) at source index 0+4+2 = 6 lands at destination index
                        // 2*6+1*2+0 = 14 of the [4,3,2] output.
                        tsrData[(k * dim0 * dim1) + (j * dim0) + i] = xData[(i * dim1 * dim2) + (j * dim2) + k];
                    }
                }
            }
            return tsr;
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
            return null;
        }
    }

    // 行列積 X @ W: [N, C] @ [C, D] -> [N, D]。Dense 層で使用
    public static final Tensor matMul(Tensor x, Tensor w) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return null;
        }
        try {
            int s = x.getDim(0);
            // x's second dimension is never read; its row stride is taken as w's first dimension,
            // so the two must agree.
            int inC = w.getDim(0);
            int outD = w.getDim(1);
            Tensor out = new Tensor(new int[]{s, outD});
            float[] xData = x.getData();
            float[] wData = w.getData();
            float[] outData = out.getData();
            for (int i = 0; i < s; i++) {
                for (int j = 0; j < outD; j++) {
                    int idx = (i * outD) + j;
                    // Resetting the slot before += keeps the sum from relying on the new tensor's
                    // initial contents. For example, x=[1,2] and w=[3;4] give 1*3+2*4 = 11.
                    outData[idx] = 0;
                    for (int k = 0; k < inC; k++) {
                        outData[idx] += xData[(i * inC) + k] * wData[(k * outD) + j];
                    }
                }
            }
            return out;
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
            return null;
        }
    }

    // Dense 層: X @ W + b, X [N, C], W [C, D], b [D] -> 出力 [N, D]
    public static final Tensor linear(Tensor x, Tensor w, Tensor b) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return null;
        }
        try {
            int batchSize = x.getDim(0);
            // The bias length sets the output width used below and must equal w's second
            // dimension.
            int outDim = b.getDim(0);
            // If matMul returns null, out.getData throws, the catch block runs, and linear returns
            // null too.
            Tensor out = matMul(x, w);
            float[] bData = b.getData();
            float[] outData = out.getData();
            for (int bi = 0; bi < batchSize; bi++) {
                for (int di = 0; di < outDim; di++) {
                    outData[(bi * outDim) + di] += bData[di];
                }
            }
            return out;
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
            return null;
        }
    }

    // 1D 畳み込みフォワード（valid padding, stride=1）
    // x: [B, L, C_in], w: [K, C_in, C_out] → out: [B, L-K+1, C_out]
    // Conv1D レイヤーの forward を実装（bias なし）
    public static final Tensor conv1d(Tensor x, Tensor w) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return null;
        }
        try {
            int batchSize = x.getDim(0);
            int seqLen = x.getDim(1);
            int inChannels = x.getDim(2);
            // wShape: [K, C_in, C_out]、kernelSize、outChannels を抽出
            int kernelSize = w.getDim(0);
            // Valid length is L-K+1; for example, L=5 and K=3 give 3 windows. When K equals L+1 it
            // is 0 and the loops do nothing.
            int outLen = seqLen - kernelSize + 1;
            int outChannels = w.getDim(2);
            Tensor out = new Tensor(new int[]{batchSize, outLen, outChannels});
            float[] xData = x.getData();
            float[] outData = out.getData();
            float[] wData = w.getData();
            for (int bi = 0; bi < batchSize; bi++) {
                for (int oc = 0; oc < outChannels; oc++) {
                    for (int t = 0; t < outLen; t++) {
                        float sum = 0;
                        for (int k = 0; k < kernelSize; k++) {
                            for (int ic = 0; ic < inChannels; ic++) {
                                // Output step t sums window positions t through t+K-1 over all
                                // input channels, using weight row k, channel ic and output column
                                // oc.
                                sum += xData[(bi * seqLen * inChannels) + ((k + t) * inChannels) + ic] * wData[(k * inChannels * outChannels) + (ic * outChannels) + oc];
                            }
                        }
                        outData[(bi * outLen * outChannels) + (t * outChannels) + oc] = sum;
                    }
                }
            }
            return out;
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
            return null;
        }
    }

    // 1D Max Pooling
    // x: [B, L, C], pool_size: int → out: [B, L - pool_size + 1, C]
    public static final Tensor maxPool1d(Tensor x, int poolSize) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return null;
        }
        try {
            int batchSize = x.getDim(0);
            int seqLen = x.getDim(1);
            int channels = x.getDim(2);
            int outLen = seqLen - poolSize + 1;
            Tensor out = new Tensor(new int[]{batchSize, outLen, channels});
            float[] xData = x.getData();
            float[] outData = out.getData();
            for (int bi = 0; bi < batchSize; bi++) {
                for (int ci = 0; ci < channels; ci++) {
                    for (int t = 0; t < outLen; t++) {
                        int outIdx = (bi * outLen * channels) + (t * channels) + ci;
                        int startIdx = (bi * seqLen * channels) + (t * channels) + ci;
                        // Starting at -Float.MAX_VALUE lets any finite input replace the seed.
                        // Windows advance by one step, so they overlap; for example, [1,3,2] with
                        // pool size 2 gives [3,3].
                        outData[outIdx] = -Float.MAX_VALUE;
                        for (int k = 0; k < poolSize; k++) {
                            outData[outIdx] = Math.max(outData[outIdx], xData[startIdx + (k * channels)]);
                        }
                    }
                }
            }
            return out;
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
            return null;
        }
    }

    // Softmax 適用: バッチごとに各行を独立して softmax 化
    public static final void softmaxInPlace(Tensor x) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return;
        }
        try {
            int batchSize = x.getDim(0);
            int numClasses = x.getDim(1);
            float[] xData = x.getData();
            for (int b = 0; b < batchSize; b++) {
                int start = b * numClasses;
                int end = start + numClasses;
                // max を先に計算して数値安定性を確保
                float maxVal = -Float.MAX_VALUE;
                for (int i = start; i < end; i++) {
                    if (xData[i] > maxVal) maxVal = xData[i];
                }
                // exp を適用し合計を記録
                float sum = 0;
                for (int i = start; i < end; i++) {
                    xData[i] = (float) Math.exp(xData[i] - maxVal);
                    sum += xData[i];
                }
                // 各要素を合計で割り確率分布に正規化
                for (int i = start; i < end; i++) {
                    xData[i] /= sum;
                }
            }
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
        }
    }

    // 平坦化: dim=fromDim 以降の全軸を 1 軸に結合
    // 例: [B, L, C] (fromDim=1) → [B, L*C]  /  [B, C] (fromDim=1) → シェイプ変更なし
    // Flatten レイヤーの forward を実装（例: [B, H, W, C] → [B, H*W*C]）
    public static final void flattenFrom(Tensor x, int fromDim) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return;
        }
        try {
            // A fromDim at or beyond the rank leaves the tensor untouched. A fromDim equal to
            // rank-1 rebuilds the same shape.
            if (fromDim >= x.getRank()) return;
            int flatProduct = 1;
            int rank = x.getRank();
            for (int d = fromDim; d < rank; d++) flatProduct *= x.getDim(d);
            int[] newShape = new int[fromDim + 1];
            for (int i = 0; i < fromDim; i++) newShape[i] = x.getDim(i);
            newShape[fromDim] = flatProduct;
            // Only the shape changes; row-major order already stores the merged axes contiguously.
            // For example, [2,3,4] with fromDim 1 becomes [2,12].
            x.reshape(newShape);
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
        }
    }

    // 文字列バッチを Embedding ルックアップで Tensor に変換
    // weight: [V, C]（Embedding 行列）→ out: [B, L, C]
    public static final Tensor embedTexts(String[] texts, int maxLen, Tensor weight) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return null;
        }
        try {
            int batchSize = texts.length;
            int channels = weight.getDim(1);
            Tensor out = new Tensor(new int[]{batchSize, maxLen, channels});
            float[] outData = out.getData();
            float[] wData = weight.getData();
            for (int bi = 0; bi < batchSize; bi++) {
                // Tokenizer must return at least maxLen ids. An id at or beyond the vocabulary
                // size makes arraycopy throw, and the method returns null.
                int[] ids = Tokenizer.instance.tokenIds(texts[bi], maxLen);
                for (int t = 0; t < maxLen; t++) {
                    // weight.data[ids[t] * C ... (ids[t]+1) * C] をそのまま out にコピー
                    System.arraycopy(wData, ids[t] * channels, outData, (bi * maxLen * channels) + (t * channels), channels);
                }
            }
            return out;
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
            return null;
        }
    }

    // 2D テンソルを軸 1 方向に連結
    // 各入力: [B, C_i] → 出力: [B, C0+C1+...]
    public static final Tensor concat(Tensor[] tensors) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return null;
        }
        try {
            // Batch size is taken from the first input, so an empty array throws and returns null;
            // every input must share this batch size.
            int batchSize = tensors[0].getDim(0);
            int outFeatures = 0;
            for (int i = 0; i < tensors.length; i++) {
                outFeatures += tensors[i].getDim(1);
            }
            Tensor out = new Tensor(new int[]{batchSize, outFeatures});
            float[] outData = out.getData();
            for (int b = 0; b < batchSize; b++) {
                int offset = b * outFeatures;
                for (int t = 0; t < tensors.length; t++) {
                    float[] src = tensors[t].getData();
                    int srcFeatures = tensors[t].getDim(1);
                    // Each output row places the inputs' rows side by side in array order. For
                    // example, A [2,2] and B [2,1] give row 0 = a00, a01, b00.
                    System.arraycopy(src, b * srcFeatures, outData, offset, srcFeatures);
                    offset += srcFeatures;
                }
            }
            return out;
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
            return null;
        }
    }

    // バイアスの (D,) をバッチ×シーケンス次元にブロードキャストして加算
    // x[b, t, :] += b[:]
    public static final void addBroadcastInPlace(Tensor x, Tensor b) {
        if (CrashShield.isCrashing(TensorOps.class)) {
            return;
        }
        try {
            int batchSize = x.getDim(0);
            int seqLen = x.getDim(1);
            int featureDim = x.getDim(2);
            float[] xData = x.getData();
            float[] bData = b.getData();
            for (int bi = 0; bi < batchSize; bi++) {
                for (int t = 0; t < seqLen; t++) {
                    for (int d = 0; d < featureDim; d++) {
                        // The bias is indexed only by the last axis and reused for every batch and
                        // time step, so it needs at least featureDim elements.
                        xData[(bi * seqLen * featureDim) + (t * featureDim) + d] += bData[d];
                    }
                }
            }
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, TensorOps.class);
        }
    }
}
