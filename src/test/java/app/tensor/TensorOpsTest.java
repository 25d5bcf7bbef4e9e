/*
 * Checks TensorOps on small, hand-worked tensors, and then its fault handling. The a_ test covers
 * element and shape ops and the b_ test covers layer ops. In the z_ test, one failing call records
 * TensorOps in CrashShield; after that, later ops return null or leave their input as it was.
 */
package app.tensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import crashshield.CrashShield;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The fault test runs last: after it, TensorOps stays switched off in this JVM.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TensorOpsTest {

    /**
     * Copies the values into the zeroed data from the start, so any elements beyond the given
     * values stay 0.
     */
    static Tensor tensor(int[] shape, float... values) {
        Tensor t = new Tensor(shape);
        System.arraycopy(values, 0, t.getData(), 0, values.length);
        return t;
    }

    @Test
    public void a_elementAndShapeOps() {
        Tensor x = tensor(new int[]{2, 3}, -1, 2, -3, 4, -5, 6);
        TensorOps.reluInPlace(x);
        assertArrayEquals(new float[]{0, 2, 0, 4, 0, 6}, x.getData(), 0);

        Tensor t = TensorOps.transpose(tensor(new int[]{2, 3}, 1, 2, 3, 4, 5, 6));
        assertEquals(3, t.getDim(0));
        // [[1,2,3],[4,5,6]] becomes [[1,4],[2,5],[3,6]], read row-major.
        assertArrayEquals(new float[]{1, 4, 2, 5, 3, 6}, t.getData(), 0);

        // [2, 1, 3] -> [3, 1, 2]: out[k][j][i] = x[i][j][k]
        Tensor p = TensorOps.permute3d(tensor(new int[]{2, 1, 3}, 1, 2, 3, 4, 5, 6));
        assertArrayEquals(new int[]{3, 1, 2}, new int[]{p.getDim(0), p.getDim(1), p.getDim(2)});
        assertArrayEquals(new float[]{1, 4, 2, 5, 3, 6}, p.getData(), 0);

        Tensor f = new Tensor(new int[]{2, 5, 8});
        // Merges dims 1 and 2, so [2,5,8] becomes [2,40]; flattening from the last dim then
        // changes nothing.
        TensorOps.flattenFrom(f, 1);
        assertEquals(2, f.getRank());
        assertEquals(40, f.getDim(1));
        TensorOps.flattenFrom(f, 2);
        assertEquals(2, f.getRank());

        Tensor c = TensorOps.concat(new Tensor[]{tensor(new int[]{2, 1}, 1, 2), tensor(new int[]{2, 2}, 3, 4, 5, 6)});
        // Joined along the last axis row by row: row 0 is 1 followed by 3,4, and row 1 is 2
        // followed by 5,6.
        assertArrayEquals(new float[]{1, 3, 4, 2, 5, 6}, c.getData(), 0);

        Tensor b = tensor(new int[]{1, 2, 2}, 1, 1, 1, 1);
        TensorOps.addBroadcastInPlace(b, tensor(new int[]{2}, 10, 20));
        // The [2] bias is added along the last axis of each row: 1+10 and 1+20.
        assertArrayEquals(new float[]{11, 21, 11, 21}, b.getData(), 0);
    }

    @Test
    public void b_layerOps() {
        Tensor w = tensor(new int[]{2, 2}, 1, 2, 3, 4);
        // [1,2] times [[1,2],[3,4]] is [1*1+2*3, 1*2+2*4] = [7,10]; linear then adds the bias
        // [1,2] to give [8,12].
        assertArrayEquals(new float[]{7, 10}, TensorOps.matMul(tensor(new int[]{1, 2}, 1, 2), w).getData(), 0);
        assertArrayEquals(new float[]{8, 12}, TensorOps.linear(tensor(new int[]{1, 2}, 1, 2), w, tensor(new int[]{2}, 1, 2)).getData(), 0);

        // x [1, 4, 1], kernel [2, 1, 1] of (1, -1): x[t] - x[t+1], no flip
        Tensor conv = TensorOps.conv1d(tensor(new int[]{1, 4, 1}, 1, 3, 6, 10), tensor(new int[]{2, 1, 1}, 1, -1));
        // With 4 inputs and a kernel of 2 there are 3 outputs: 1-3, 3-6 and 6-10.
        assertEquals(3, conv.getDim(1));
        assertArrayEquals(new float[]{-2, -3, -4}, conv.getData(), 0);

        Tensor pool = TensorOps.maxPool1d(tensor(new int[]{1, 4, 1}, 1, 5, 2, 0), 2);
        // A window of 2 moved one step at a time gives max(1,5), max(5,2) and max(2,0).
        assertArrayEquals(new float[]{5, 5, 2}, pool.getData(), 0);

        Tensor s = tensor(new int[]{1, 3}, 1, 2, 3);
        TensorOps.softmaxInPlace(s);
        // These are exp(1), exp(2) and exp(3), each divided by their sum of about 30.19.
        assertArrayEquals(new float[]{0.090f, 0.245f, 0.665f}, s.getData(), 0.001f);

        // ids are UTF-8 bytes: 'a' = 97, padded with 0
        Tensor weight = new Tensor(new int[]{256, 1});
        for (int i = 0; i < 256; i++) weight.getData()[i] = i;
        Tensor e = TensorOps.embedTexts(new String[]{"ab", "abcd"}, 3, weight);
        // Each weight row equals its id, so the ids show directly: "ab" pads to 97,98,0 and "abcd"
        // is cut to 97,98,99.
        assertArrayEquals(new float[]{97, 98, 0, 97, 98, 99}, e.getData(), 0);
    }

    @Test
    public void z_aFaultSwitchesEveryOpOff() {
        assertFalse(CrashShield.isCrashing(TensorOps.class));
        // The inner dims 3 and 4 don't match, so matMul returns null and records TensorOps as
        // crashing.
        assertNull(TensorOps.matMul(new Tensor(new int[]{1, 3}), new Tensor(new int[]{4, 2})));
        assertTrue(CrashShield.isCrashing(TensorOps.class));

        Tensor x = tensor(new int[]{1, 2}, -1, 1);
        TensorOps.reluInPlace(x);
        // relu now leaves -1 as it is, which shows the op is skipped.
        assertArrayEquals(new float[]{-1, 1}, x.getData(), 0);
        assertNull(TensorOps.transpose(x));
        assertNull(TensorOps.concat(new Tensor[]{x}));
    }
}
