/*
 * Holds a float tensor as one row-major array plus a shape whose product is the array length. The
 * shape is cloned on construction and on reshape, so callers can't change it later. getData
 * returns the live array, so writes through it change the tensor.
 */
package app.tensor;

/**
 * A float tensor stored row-major in one array.
 */
public final class Tensor {
    private int[] shape;
    private final float[] data;

    // 全要素 0 で生成
    public Tensor(int[] shape) {
        this.shape = shape.clone();
        this.data = new float[size(shape)];
    }

    private static int size(int[] shape) {
        int n = 1;
        for (int d : shape) {
            if (d < 0) throw new IllegalArgumentException("negative dimension " + d);
            n *= d;
        }
        return n;
    }

    public float[] getData() {
        return data;
    }

    public int getDim(int i) {
        return shape[i];
    }

    public int getRank() {
        return shape.length;
    }

    // 要素数を変えずにシェイプだけを変更
    public void reshape(int[] newShape) {
        // The product of the new dims must equal the current element count; for example, [2,5,8]
        // with 80 values can become [2,40] but not [3,40].
        if (size(newShape) != data.length) {
            throw new IllegalArgumentException("cannot reshape " + data.length + " values");
        }
        shape = newShape.clone();
    }
}
